package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Basic structure and methods for synchronizing a user from various backing converters or services to the Melnevo
 * user list.
 */
public abstract class UserSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase> extends
		AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Each strategy instance synchronizes users of exactly one named server.
	 */
	protected UserSynchronizeStrategyBase(NamedServer<ServerDescription> server) {
		super(server);
	}

	/**
	 * Synchronizes all users for the {@link #server}.
	 *
	 * @param optionIndex  The {@link ServerOptionIndex} containing the information for all melnevo servers.
	 * @param userIndex    The {@link UserIndex} containing the information of all know users.
	 * @param messageBroker The {@link IMessageBroker}
	 * @return The list of user names that have been updated.
	 */
	public List<String> synchronizeUsers(ServerOptionIndex optionIndex, UserIndex userIndex,
										 IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {

		// Only users whose authenticator matches both this strategy's identifier and this server's
		// name are synchronized.
		List<User> users = getUsersForServer(userIndex);
		return synchronizeUsers(optionIndex, userIndex, users, messageBroker);
	}

	/**
	 * Synchronizes the specified {@link User}s for the {@link #server}.
	 *
	 * @param optionIndex   The {@link ServerOptionIndex} containing the information for all melnevo servers.
	 * @param userIndex     The {@link UserIndex} containing the information of all know users.
	 * @param users The {@link User}s to synchronize
	 * @param messageBroker The {@link IMessageBroker}
	 * @return The list of user names that have been updated.
	 */
	public List<String> synchronizeUsers(ServerOptionIndex optionIndex, UserIndex userIndex, List<User> users,
										 IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {

		// Users not found externally are left out, so the result may be shorter than the input; an
		// empty input yields an empty list.
		List<String> synchronizedUsers = new ArrayList<>();
		for (User user : users) {
			// An exception from one user aborts the loop, and names collected so far are not
			// returned.
			synchronizeUser(optionIndex, userIndex, user, messageBroker).ifPresent(synchronizedUsers::add);
		}

		return synchronizedUsers;
	}

	/**
	 * Retrieve users that are associated with the current {@link #server}.
	 */
	public List<User> getUsersForServer(UserIndex userIndex) throws StorageException {
		// Loads every known user and filters in memory, so the cost grows with the whole user
		// index.
		return CollectionUtils.filter(userIndex.getAllUsers(), this::isUserIncluded);
	}

	private boolean isUserIncluded(User user) {
		String userAuthenticator = user.getAuthenticator();
		String strategyIdentifier = getAuthenticatorIdentifier();
		// The null checks come first because isUserFromServer dereferences the authenticator
		// without checking it.
		return userAuthenticator != null && strategyIdentifier != null &&
				userAuthenticator.startsWith(strategyIdentifier) && isUserFromServer(user);
	}

	private boolean isUserFromServer(User user) {
		// The authenticator is "<identifier>:<server name>", so "a-prod" does not match a server
		// named "prod".
		return user.getAuthenticator()
				.equals(getAuthenticatorIdentifier() + IUserAuthenticator.SEPARATOR + getServer().getName());
	}

	/**
	 * Synchronizes the {@link User} with the given name with all email addresses into Melnevo and updates all
	 * related information.
	 *
	 * @param optionIndex  The {@link ServerOptionIndex} containing the information for all melnevo servers.
	 * @param userIndex    The {@link UserIndex} containing the information of all know users.
	 * @param user         The {@link User} containing the identifying information.
	 * @param messageBroker The {@link IMessageBroker}
	 * @return The user name if the {@link User} was found in the external resource from where the user is retrieved,
	 *         an empty optional otherwise.
	 */
	public abstract Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
													 IMessageBroker messageBroker) throws StorageException, AuthenticationToolException;

	/**
	 * Identifier of the {@link com.melnevo.core.user.Authenticator} the strategy is for. Only users with a
	 * corresponding authenticator will be synchronized with this strategy.
	 */
	protected abstract String getAuthenticatorIdentifier();

}
