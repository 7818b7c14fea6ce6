/*
 * Synchronizes Crowd-authenticated users by re-running the Crowd import for each user's name
 * against this strategy's server. The base class feeds synchronizeUser only users whose
 * authenticator equals this identifier, the separator and the server name, and it collects the
 * names returned. A user Crowd does not find is logged and left out.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/***
 * {@link UserSynchronizeStrategyBase} for crowd authenticated {@link User}s.
 */
public class CrowdUserSynchronizeStrategy extends UserSynchronizeStrategyBase<CrowdServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();

	public CrowdUserSynchronizeStrategy(NamedServer<CrowdServerDescription> server) {
		super(server);
	}

	@Override
	public Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
											IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {

		// Only the presence of the result matters; the returned User itself is not used further.
		Optional<User> updatedUser = CrowdUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex, messageBroker);
		if (!updatedUser.isPresent()) {
			LOGGER.warn("User was not found on server: " + user.getUsername());
			return Optional.empty();
		}

		return Optional.of(user.getUsername());
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// The base class uses this identifier to pick users, so changing it changes which users
		// this strategy syncs.
		return CrowdAuthenticator.IDENTIFIER;
	}
}
