/*
 * Adapts the Crowd import helper to the import-delegate contract: updateOrImportUser hands the
 * user name, this delegate's server, the user index and the message broker to CrowdUtils and
 * returns its result unchanged.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersDelegateBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Imports a user from Crowd to Melnevo
 */
public class CrowdImportUsersDelegate extends ImportUsersDelegateBase<CrowdServerDescription> {

	public CrowdImportUsersDelegate(NamedServer<CrowdServerDescription> server) {
		super(server);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {

		// The option index is not forwarded; whatever Optional CrowdUtils returns, including an
		// empty one, is passed straight through to the caller.
		return CrowdUtils.updateOrImportUser(userName, getServer(), userIndex, messageBroker);
	}

}
