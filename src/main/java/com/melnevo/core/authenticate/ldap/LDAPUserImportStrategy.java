/*
 * Imports a named user from the configured LDAP server by calling LDAPUtils.updateOrImportUser.
 * LDAPUserImportDelegate and LDAPGroupImportStrategy make the same call, so users reach the index
 * the same way on all three paths.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/**
 * The {@link LDAPUserImportStrategy} implements the import of a specified user from a {@link LDAPServerDescription}.
 */
public class LDAPUserImportStrategy extends UserImportStrategyBase<LDAPServerDescription> {

    /** Creates an instance for a LDAP service */
    public LDAPUserImportStrategy(NamedServer<LDAPServerDescription> server) {
        super(server);
    }

    @Override
    protected Optional<User> importUser(String userName, UserIndex userIndex,
            ServerOptionIndex optionIndex, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException {
        // Always uses this strategy's own server, unlike LDAPGroupImportStrategy, which takes the
        // server as a parameter. The returned Optional is passed on unchanged, and any helper
        // failure propagates as the declared exceptions.
        return LDAPUtils.updateOrImportUser(userName, getServer().getDescription(), getServer().getName(), userIndex,
                optionIndex, messageBroker);
    }
}
