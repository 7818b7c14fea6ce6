/*
 * Hands out the LDAP versions of the authentication-tool strategies for a named server. Each
 * strategy is built around the server that the server options hold under that name. The import,
 * synchronize and auto-completion factories and the import delegate all resolve the server through
 * getServer, which turns an unknown name into a BadRequestException; auto-completion is empty for
 * both users and groups. Synchronizing the groups of a single user is handled differently: it
 * needs the global storage and message broker passed to the constructor, reports problems as
 * AuthenticationToolException, and returns a synchronizer that compares the user's LDAP group DNs
 * with each local group imported from that server.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.EmptyAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.authenticate.base.UserSynchronizeServiceStrategy;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/** Provides the strategies for LDAP servers. */
public class LDAPAuthenticationToolProvider implements IAuthenticationToolProvider {

	/** The global storage, needed to synchronize the groups of users. */
	private final @Nullable GlobalStorageSystem globalStorageSystem;

	/** The message broker, needed to synchronize the groups of users. */
	private final @Nullable IMessageBroker messageBroker;

	/** Constructor. */
	public LDAPAuthenticationToolProvider(@Nullable GlobalStorageSystem globalStorageSystem,
			@Nullable IMessageBroker messageBroker) {
		this.globalStorageSystem = globalStorageSystem;
		this.messageBroker = messageBroker;
	}

	@Override
	public String getToolName() {
		return "LDAP";
	}

	/** Returns the configured server. */
	private static NamedServer<LDAPServerDescription> getServer(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, BadRequestException {
		// findServer returns null for a name that is not configured, so every factory below fails
		// with a client error instead of building a strategy around null.
		NamedServer<LDAPServerDescription> server = AuthenticationToolUtils.findServer(EAuthenticationTool.LDAP,
				serverName, LDAPServerDescription.class, optionIndex);
		if (server == null) {
			throw new BadRequestException("Unknown LDAP server: " + serverName);
		}
		return server;
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		return new LDAPUserImportStrategy(getServer(optionIndex, serverName));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		return new UserSynchronizeServiceStrategy<>(new LDAPUserSynchronizeStrategy(getServer(optionIndex,
				serverName)));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		return new LDAPGroupImportStrategy(getServer(optionIndex, serverName));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		return new LDAPGroupSynchronizeStrategy(getServer(optionIndex, serverName));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName));
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, BadRequestException {
		return new LDAPUserImportDelegate(getServer(optionIndex, serverName));
	}

	@Override
	public IUserGroupsSynchronizer createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Both are nullable in the constructor, and without them no index can be opened. This
		// check also ensures that both are non-null whenever the returned lambda calls
		// synchronizeUserGroups.
		if (globalStorageSystem == null || messageBroker == null) {
			throw new AuthenticationToolException("Synchronizing the groups of users needs the storage.");
		}
		// The server and option index are resolved once here and captured by the returned lambda,
		// so each later call reuses them instead of looking them up again.
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		NamedServer<LDAPServerDescription> server = AuthenticationToolUtils.findServer(EAuthenticationTool.LDAP,
				serverName, LDAPServerDescription.class, optionIndex);
		if (server == null) {
			// Unlike getServer, an unknown name is reported as an AuthenticationToolException
			// here, which matches this method's throws clause.
			throw new AuthenticationToolException("Unknown LDAP server: " + serverName);
		}
		return user -> synchronizeUserGroups(user, server, optionIndex);
	}

	/** Updates the user's memberships in the groups imported from the server according to the server. */
	private void synchronizeUserGroups(User user, NamedServer<LDAPServerDescription> server,
			ServerOptionIndex optionIndex) throws StorageException, AuthenticationToolException {
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		try {
			String userDn = LDAPUtils.getUserDN(server.getDescription(), user, server.getName(), optionIndex);
			List<String> groupDns = List.of();
			// If the user is not found on the server, userDn is null and groupDns stays empty. The
			// loop below then removes the user from every group imported from this server.
			if (userDn != null) {
				groupDns = LDAPUtils.getGroupDNsOfUser(server.getDescription(), userDn);
			}
			// Groups that come from other tools or other LDAP servers are skipped. Membership
			// follows an exact string match of the group's remote DN against groupDns. For
			// example, a group whose remote group is cn=dev,ou=groups is joined only if that exact
			// string is in the list; otherwise the user is removed from it.
			for (UserGroup group : groupIndex.getAllUserGroups().extractSecondList()) {
				if (!group.originatesFrom(EAuthenticationTool.LDAP, server.getName())) {
					continue;
				}
				if (groupDns.contains(group.getRemoteGroup())) {
					UserGroupUtils.addUserToGroups(user, List.of(group.getName()), groupIndex);
				} else {
					UserGroupUtils.removeUserFromGroups(user, List.of(group.getName()), groupIndex);
				}
			}
		} catch (LDAPException e) {
			// An LDAP error while reading the groups ends the method here, before the user is
			// stored and before the caches are invalidated.
			throw new AuthenticationToolException("Reading the groups of " + user.getUsername() + " failed", e);
		}
		// The user is stored only after every group has been processed; the group caches are then
		// invalidated through the message broker.
		globalStorageSystem.openGlobalIndex(UserIndex.class).setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
	}
}
