/*
 * Refuses single-user imports from a TFS Authorization server: importUser throws on every call, so
 * this strategy never yields a User.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

/**
 * The {@link TfsUserImportStrategy} implements the import of a specified user from a
 * {@link TfsAuthorizationServerDescription}.
 */
public class TfsUserImportStrategy extends UserImportStrategyBase<TfsAuthorizationServerDescription> {

    /** Creates an instance for a TFS Authorization server */
    public TfsUserImportStrategy(NamedServer<TfsAuthorizationServerDescription> server) {
        super(server);
    }

    @Override
    protected Optional<User> importUser(String userName, UserIndex userIndex,
            ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException {
        // Uses the same message as TfsUserImportDelegate. All arguments are ignored, and the
        // exception is raised before the user index, option index or message broker is touched.
        throw new AuthenticationToolServiceException("Cannot import users from TFS Authorization server.");
    }
}
