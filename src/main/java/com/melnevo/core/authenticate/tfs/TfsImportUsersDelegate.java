/*
 * Fills the import-users delegate slot for a TFS authorization server without importing anything.
 * Every call to updateOrImportUser throws AuthenticationToolException, so callers must treat this
 * server type as having no importable users.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersDelegateBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/** Not required for TFS Authorizations.*/
public class TfsImportUsersDelegate extends ImportUsersDelegateBase<TfsAuthorizationServerDescription> {

	/** Constructor.*/
	public TfsImportUsersDelegate(NamedServer<TfsAuthorizationServerDescription> server) {
		super(server);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolException {
		// Thrown before any argument is read, so null user names or indexes reach the same
		// failure.
		throw new AuthenticationToolException("Cannot import users from TFS Authorization server.");
	}
}
