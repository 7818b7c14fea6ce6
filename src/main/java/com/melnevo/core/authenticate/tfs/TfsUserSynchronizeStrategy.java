/*
 * Fills the user-synchronization slot for a TFS authorization server without synchronizing
 * anything: synchronizeUser always throws AuthenticationToolException, and no authenticator
 * identifier is supplied.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**Not required for TFS Authorization.*/
public class TfsUserSynchronizeStrategy extends UserSynchronizeStrategyBase<TfsAuthorizationServerDescription> {

	/** Constructor.*/
	public TfsUserSynchronizeStrategy(NamedServer<TfsAuthorizationServerDescription> server) {
		super(server);
	}

	@Override
	public Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws AuthenticationToolException {
		// Fails on every call, so this strategy never returns a username.
		throw new AuthenticationToolException("Cannot import users from TFS Authorization server.");
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// Returns null rather than an identifier, so any code reading it must allow for a missing
		// value.
		return null;
	}
}
