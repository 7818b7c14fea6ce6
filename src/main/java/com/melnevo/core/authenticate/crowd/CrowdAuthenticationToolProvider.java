/*
 * Builds the strategy that synchronizes users from a Crowd server: it looks up the named server
 * among the configured Crowd servers in the option index and wraps a Crowd-specific
 * synchronization strategy around it.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeServiceStrategy;
import com.melnevo.core.option.server.ServerOptionIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/** Provides the strategies for Crowd servers, whose users log in against them and are synchronized from them. */
public class CrowdAuthenticationToolProvider implements IAuthenticationToolProvider {

	@Override
	public String getToolName() {
		return "Crowd";
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createUserSynchronizeStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		// The lookup is limited to servers of the CROWD tool and returns their descriptions typed
		// as CrowdServerDescription.
		NamedServer<CrowdServerDescription> server = AuthenticationToolUtils.findServer(EAuthenticationTool.CROWD,
				serverName, CrowdServerDescription.class, optionIndex);
		// A null server becomes a BadRequestException, so no strategy is ever built without a
		// server.
		if (server == null) {
			throw new BadRequestException("Unknown Crowd server: " + serverName);
		}
		// The generic wrapper is needed because the method must return an
		// AuthenticationToolServiceStrategyBase.
		return new UserSynchronizeServiceStrategy<>(new CrowdUserSynchronizeStrategy(server));
	}
}
