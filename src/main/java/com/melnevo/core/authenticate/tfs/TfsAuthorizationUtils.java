package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.ITfsConnectionFactory;
import com.melnevo.core.tfs.ITfsIdentityClient;
import com.melnevo.core.tfs.TfsException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads groups and their members from the identity management of a TFS / Azure DevOps collection. */
public final class TfsAuthorizationUtils {

	private TfsAuthorizationUtils() {
		// static only
	}

	/** Returns the credentials of the account configured for the server. */
	public static ExternalCredentials getCredentials(TfsAuthorizationServerDescription description,
			ExternalAccountIndex accountIndex) throws StorageException, AuthenticationToolServiceException {
		ExternalCredentials credentials = accountIndex.getExternalCredentials(description.accountName);
		if (credentials == null) {
			throw new AuthenticationToolServiceException(
					"The external account '" + description.accountName + "' of the TFS server does not exist.");
		}
		return credentials;
	}

	/** Returns the group with the given display name, if the collection has exactly one (or more, then the first). */
	public static Optional<UserGroup> findGroupByName(ExternalCredentials credentials, String serverName,
			String groupName) throws AuthenticationToolServiceException {
		return withIdentityClient(credentials,
				client -> client.getGroupsByName(serverName, groupName).stream().findFirst());
	}

	/** Returns the current state of the imported group on the server, or null if it does not exist anymore. */
	public static @Nullable UserGroup findGroupById(ExternalCredentials credentials, UserGroup group)
			throws AuthenticationToolServiceException {
		return withIdentityClient(credentials,
				client -> client.getGroupByIdentifier(group.getRemoteServer(), group.getRemoteGroup()).orElse(null));
	}

	/**
	 * Returns the login names of the members of the imported group, read from the identity property of the given name
	 * (or determined by default if it is empty).
	 */
	public static List<String> getUsersForGroup(ExternalCredentials credentials, UserGroup group,
			@Nullable String userLoginName) throws AuthenticationToolServiceException {
		return withIdentityClient(credentials,
				client -> new ArrayList<>(new TreeSet<>(client.getUserIdsByGroup(group, userLoginName))));
	}

	/** Returns the display names of all groups of the collection, sorted. */
	public static List<String> getAllGroupNames(ExternalCredentials credentials)
			throws AuthenticationToolServiceException {
		return withIdentityClient(credentials, client -> new ArrayList<>(new TreeSet<>(client.retrieveAllGroupNames())));
	}

	/** Returns the groups of the server of which the user is a member. */
	public static Set<UserGroup> getGroupsOfUser(ExternalCredentials credentials, String serverName, User user)
			throws AuthenticationToolServiceException {
		return withIdentityClient(credentials, client -> client.getGroupsByUser(serverName, user));
	}

	/** Runs the action with the identity client of a connection with the credentials. */
	private static <T> T withIdentityClient(ExternalCredentials credentials, IdentityAction<T> action)
			throws AuthenticationToolServiceException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance()
				.createWithExternalAccount(ExternalAccount.of(credentials))) {
			return action.apply(connection.identityClient());
		} catch (TfsException | AuthenticationEntityNotFoundException e) {
			throw new AuthenticationToolServiceException(e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new AuthenticationToolServiceException(
					"Reading the identities of " + credentials.uri + " failed: " + e.getMessage(), e);
		}
	}

	/** An action on the identity client. */
	@FunctionalInterface
	private interface IdentityAction<T> {

		/** Runs the action. */
		T apply(ITfsIdentityClient client) throws TfsException, AuthenticationEntityNotFoundException;
	}
}
