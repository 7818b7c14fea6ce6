/*
 * Rejects every single-user import for a TFS Authorization server by throwing
 * AuthenticationToolServiceException, so this delegate never returns a User.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/**
 * The {@link TfsUserImportDelegate} implements the import of a specified user from a
 * {@link TfsAuthorizationServerDescription}.
 */
public class TfsUserImportDelegate extends UserImportDelegateBase<TfsAuthorizationServerDescription> {

    /** Creates an instance for a TFS Authorization server */
    public TfsUserImportDelegate(NamedServer<TfsAuthorizationServerDescription> server) {
        super(server);
    }

    @Override
    public Optional<User> updateOrImportUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException {
        // This throws instead of returning an empty Optional, unlike
        // TfsGroupImportStrategy.updateOrImportUser. A caller importing one named user therefore
        // gets a failure rather than a silent no-op.
        throw new AuthenticationToolServiceException("Cannot import users from TFS Authorization server.");
    }
}
