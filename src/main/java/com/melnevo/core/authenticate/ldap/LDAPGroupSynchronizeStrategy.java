/*
 * Supplies the LDAP-specific hooks for asynchronous group synchronization. It checks that a
 * group's remote counterpart still exists in the directory, builds the LDAPGroupImportStrategy
 * that does the actual import, and names LDAPSynchronizeTriggerManual as the trigger to create.
 * Directory failures during the existence check are wrapped so callers see only
 * AuthenticationToolServiceException or StorageException.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.user.UserGroup;

/**
 * The {@link LDAPGroupSynchronizeStrategy} implements the creation of a
 * {@link LDAPSynchronizeTriggerManual} trigger that imports users of a
 * {@link org.solmerio.engine.service.shared.data.UserGroup} automatically
 */
public class LDAPGroupSynchronizeStrategy
        extends AsynchronousGroupSynchronizeStrategyBase<LDAPServerDescription> {

    /** Creates an instance for a LDAP service */
    public LDAPGroupSynchronizeStrategy(NamedServer<LDAPServerDescription> server) {
        super(server);
    }

    @Override
    protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
            throws AuthenticationToolServiceException, StorageException {
        try {
            // The lookup uses the group's remote group value, not its local name. Only the server
            // description and option index are passed, not the server name.
            return LDAPUtils.groupExists(group.getRemoteGroup(), getServer().getDescription(), optionIndex);
        } catch (LDAPException e) {
            // The original LDAPException is kept as the cause of the wrapped error.
            throw new AuthenticationToolServiceException("Failed to check for group existence.", e);
        }
    }

    @Override
    protected GroupImportStrategyBase<LDAPServerDescription> createGroupImportStrategy(
            NamedServer<LDAPServerDescription> server) {
        // Each call creates a new import strategy for the given server, so no import instance is
        // shared between synchronizations.
        return new LDAPGroupImportStrategy(server);
    }

    @Override
    protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
        // Only the trigger class is returned; creating the trigger from it is left to the caller.
        return LDAPSynchronizeTriggerManual.class;
    }

}
