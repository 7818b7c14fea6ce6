package com.melnevo.core.authenticate.base;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Creates the strategies with which users and groups of the servers of one authentication tool are imported and
 * synchronized. A tool that does not support an operation reports this as bad request.
 */
public interface IAuthenticationToolProvider {

	/** Returns the name of the tool, for messages. */
	String getToolName();

	/** Creates the strategy that imports a user. */
	default AuthenticationToolServiceStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		throw unsupported("importing users");
	}

	/** Creates the strategy that synchronizes all users of the server. */
	default AuthenticationToolServiceStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		throw unsupported("synchronizing users");
	}

	/** Creates the strategy that suggests user names. */
	default AuthenticationToolServiceStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		throw unsupported("completing user names");
	}

	/** Creates the strategy that imports a group. */
	default AuthenticationToolServiceStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		throw unsupported("importing groups");
	}

	/** Creates the strategy that synchronizes the imported groups. */
	default AuthenticationToolServiceStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		throw unsupported("synchronizing groups");
	}

	/** Creates the strategy that suggests group names. */
	default AuthenticationToolServiceStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		throw unsupported("completing group names");
	}

	/** Creates the delegate that imports the members of groups of other tools. */
	default UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, BadRequestException {
		throw unsupported("importing group members for other tools");
	}

	/** Creates the strategy that updates a user's groups from the server. */
	default IUserGroupsSynchronizer createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		throw new AuthenticationToolException(getToolName() + " does not support synchronizing the groups of users.");
	}

	/** Creates the exception for an operation the tool does not support. */
	private BadRequestException unsupported(String operation) {
		return new BadRequestException(getToolName() + " does not support " + operation + ".");
	}

	/** Updates the group memberships of a user from a server. */
	@FunctionalInterface
	interface IUserGroupsSynchronizer {

		/** Updates the group memberships of the user. */
		void synchronizeUserGroups(User user) throws AuthenticationToolException, StorageException;
	}
}
