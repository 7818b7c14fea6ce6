/*
 * Provides the TFS hooks for asynchronous group synchronization: an existence check by group id, a
 * factory for TfsGroupImportStrategy, and TfsAuthorizationSynchronizeTriggerManual as the trigger
 * class. The external credentials given at construction are handed to every import strategy it
 * creates, so existence checks and imports authenticate with the same credentials.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import com.melnevo.core.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.UserGroup;

/**
 * The {@link TfsGroupSynchronizeStrategy} implements the creation of a
 * {@link TfsAuthorizationSynchronizeTriggerManual} trigger that imports users of a
 * {@link org.solmerio.engine.service.shared.data.UserGroup} automatically
 */
public class TfsGroupSynchronizeStrategy
        extends AsynchronousGroupSynchronizeStrategyBase<TfsAuthorizationServerDescription> {

    /**
     * Kept so that createGroupImportStrategy can pass the same credentials on to each import
     * strategy.
     */
    private final ExternalCredentials externalCredentials;

    /** Instantiates the class */
    public TfsGroupSynchronizeStrategy(NamedServer<TfsAuthorizationServerDescription> server,
            ExternalCredentials externalCredentials) {
        super(server);
        this.externalCredentials = externalCredentials;
    }

    @Override
    protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
            throws AuthenticationToolServiceException {
        // Existence is decided by a non-null result from the id lookup.
        // TfsGroupImportStrategy.findGroup instead looks up by name and receives an Optional. The
        // option index is not used.
        return TfsAuthorizationUtils.findGroupById(externalCredentials, group) != null;
    }

    @Override
    protected GroupImportStrategyBase<TfsAuthorizationServerDescription> createGroupImportStrategy(
            NamedServer<TfsAuthorizationServerDescription> server) {
        // Each call builds a new import strategy for the given server, reusing this instance's
        // credentials.
        return new TfsGroupImportStrategy(server, externalCredentials);
    }

    @Override
    protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
        // Only the class is returned; creating the trigger is left to the caller.
        return TfsAuthorizationSynchronizeTriggerManual.class;
    }

}
