/*
 * Imports one user, named by the required "user" query parameter, from the server this strategy is
 * bound to. performImport refuses names already in the user index, asks the subclass's importUser
 * to fetch the user, and turns an empty result into an InternalServiceException naming the tool
 * and server. Only after a successful import is the current user made owner of the user name, and
 * that name is returned as the service result.
 */
package com.melnevo.core.authenticate.base;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

/**
 * Base for import strategies of a single user
 */
public abstract class UserImportStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends ImportStrategyBase<ServerDescription> {

	/** Parameter name for importing a single user */
	public static final String USER_PARAMETER_NAME = "user";

	/**
	 * Constructor.
	 */
    public UserImportStrategyBase(NamedServer<ServerDescription> server) {
        super(server);
    }


	/** {@inheritDoc} */
	@Override
    protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
            ServerOptionIndex optionIndex, ServicePermissions permissions, String userName,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException {
		// Checked before contacting the server, so an existing user is never fetched or replaced
		// by this path.
		if (userIndex.getValue(userName) != null) {
			throw new InternalServiceException(
					"User '" + userName + "' already exists. Cannot import existing users!");
		}

        // Only the presence of the returned user matters here; the user object itself is not used
        // further.
        importUser(userName, userIndex, optionIndex, messageBroker)
                .orElseThrow(() -> new InternalServiceException("User '" + userName + "' not found on "
                        + getServer().getDescription().getAuthenticationTool() + " server: " + getServer().getName()));

		// Ownership comes after the import, so a user not found on the server grants no
		// permission.
		permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS, userName);
		return userName;
	}

    protected abstract Optional<User> importUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException;

	/** {@inheritDoc} */
	@Override
	protected String getUserOrGroup() {
		// Doubles as the required query parameter name, the same value as USER_PARAMETER_NAME.
		return "user";
	}
}
