/*
 * Imports the members of a directory group through LDAPUtils, using the name and description of
 * the server this strategy was built with. findGroup turns a group name into a UserGroup.
 * getUsersInGroup lists member names keyed by the server each belongs to. updateOrImportUser
 * creates or refreshes one local user against whatever server the caller passes. Directory errors
 * from the membership lookup are rethrown as AuthenticationToolServiceException, so callers handle
 * only the tool's own checked exceptions.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The {@link LDAPGroupImportStrategy} implements the import of users into a
 * {@link org.solmerio.engine.service.shared.data.UserGroup} of a {@link LDAPServerDescription}.
 */
public class LDAPGroupImportStrategy extends GroupImportStrategyBase<LDAPServerDescription> {

    /** Creates an instance for a LDAP service */
    public LDAPGroupImportStrategy(NamedServer<LDAPServerDescription> server) {
        super(server);
    }

    @Override
    protected UserGroup findGroup(String groupName)
            throws AuthenticationToolServiceException, InternalServiceException {
        // No LDAPException is caught here, so the helper can only fail with the
        // AuthenticationToolServiceException or InternalServiceException this method declares.
        return LDAPUtils.findGroup(groupName, getServer().getDescription(), getServer().getName());
    }

    @Override
    protected ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(UserGroup group,
            ServerOptionIndex optionIndex) throws AuthenticationToolServiceException, InternalServiceException,
                    StorageException {
        try {
            // The server name comes before the description here, the reverse of the order used in
            // findGroup.
            return LDAPUtils.getUsersInGroup(getServer().getName(), getServer().getDescription(), group, optionIndex);
        } catch (LDAPException e) {
            // The LDAPException is kept as the cause, so the directory's result code is still
            // there when the wrapped error is logged.
            throw new AuthenticationToolServiceException("Group import failed", e);
        }
    }

    @Override
    protected Optional<User> updateOrImportUser(String userName, NamedServer<LDAPServerDescription> server,
            UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException {
        // Uses the server parameter rather than getServer(), so a user can be resolved against a
        // server other than the one this strategy was created for.
        return LDAPUtils.updateOrImportUser(userName, server.getDescription(), server.getName(), userIndex,
                optionIndex, messageBroker);
    }
}
