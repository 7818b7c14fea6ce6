/*
 * Imports or refreshes a single named user from the LDAP server this delegate was created for,
 * handing all directory work to LDAPUtils.updateOrImportUser with that server's description and
 * name.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/**
 * The {@link LDAPUserImportDelegate} implements the import of a specified user from a {@link LDAPServerDescription}.
 */
public class LDAPUserImportDelegate extends UserImportDelegateBase<LDAPServerDescription> {

    /** Creates an instance for a LDAP service */
    public LDAPUserImportDelegate(NamedServer<LDAPServerDescription> server) {
        super(server);
    }

    @Override
    public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
        // The Optional is passed through from LDAPUtils unchanged. Nothing is caught here, so the
        // helper throws only the checked exceptions this method declares. The same helper backs
        // the group and strategy import paths.
        return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(),
                userIndex, optionIndex, messageBroker);
    }
}
