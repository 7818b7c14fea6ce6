/*
 * Adapts a named LDAP server to the import-users delegate base by handing each import or update
 * request to LDAPUtils, together with that server's description and name. It keeps no state of its
 * own beyond what the base constructor stores.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.ImportUsersDelegateBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/** Imports users from LDAP servers. */
public class LDAPImportUsersDelegate extends ImportUsersDelegateBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPImportUsersDelegate(NamedServer<LDAPServerDescription> server) {
		super(server);
	}

	@Override
	public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
			IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {

		// An empty result is passed straight through, and StorageException or
		// AuthenticationToolException from LDAPUtils propagate unchanged.
		return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(), userIndex,
				optionIndex, messageBroker);
	}
}
