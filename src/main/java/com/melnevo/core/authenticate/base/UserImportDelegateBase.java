package com.melnevo.core.authenticate.base;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/**
 * Base for user import delegates, which are used by {@link GroupImportStrategyBase}s in place of their
 * {@link GroupImportStrategyBase#updateOrImportUser(String, NamedServer, UserIndex, ServerOptionIndex, IMessageBroker)
 * updateOrImportUser(...)} method.
 */
public abstract class UserImportDelegateBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolStrategyBase<ServerDescription> {

	/**
	 * Constructor.
	 */
	public UserImportDelegateBase(NamedServer<ServerDescription> server) {
		// Each delegate is bound to one server and is asked for users in place of the group
		// strategy's own lookup.
		super(server);
	}

	/**
	 * Imports a user, if it is found on the server this delegate communicates with.
	 *
	 * @param userIdentifier
	 *            name of user to be imported
	 * @return {@link Optional#empty()} if user was not found, otherwise the updated user based on existing data and
	 *         data retrieved from the server
	 */
	public abstract Optional<User> updateOrImportUser(String userIdentifier, UserIndex userIndex,
            ServerOptionIndex optionIndex, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException;
}
