/*
 * Implements password login for users bound to a Crowd server by resolving the named server option
 * and letting CrowdUtils ask Crowd whether the password fits. Passwords cannot be changed here and
 * no local authenticator is generated. getAllNames yields one authenticator string per configured
 * Crowd server option, and getDisplayName turns such a string back into a label.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Checks the passwords of users of a Crowd server ({@code Crowd:<server name>}) against that server. */
public class CrowdAuthenticator implements IUserAuthenticator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "Crowd";

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String serverName, ServerOptionIndex optionIndex)
			throws StorageException {
		NamedServer<CrowdServerDescription> server = AuthenticationToolUtils.findServer(EAuthenticationTool.CROWD,
				serverName, CrowdServerDescription.class, optionIndex);
		// An unknown server or an empty password fails the login before any request is sent.
		if (server == null || password.length == 0) {
			return false;
		}
		try {
			return CrowdUtils.authenticate(server.getDescription(), user.getUsername(), password);
		} catch (AuthenticationToolException e) {
			// Unreachable or interrupted Crowd servers are logged and count as a failed login
			// instead of an error; StorageException from the lookup still propagates.
			LOGGER.error("Crowd authentication of user '{}' failed: {}", user.getUsername(), e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean allowsPasswordChanges() {
		return false;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	@Override
	public @Nullable String generateNewAuthenticator(byte[] password) {
		return null;
	}

	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) throws StorageException {
		// The text after the first slash of each option key is the server name, so a key
		// "auth.crowd.server/main" gives "Crowd", SEPARATOR and "main"; a key without a slash
		// keeps the whole key, since indexOf returns -1.
		return ServerOptionRegistry.getServerMultiOptionAll(AuthenticationToolUtils.getOptionName(
				EAuthenticationTool.CROWD), optionIndex).keySet().stream()
				.map(optionId -> IDENTIFIER + SEPARATOR + optionId.substring(optionId.indexOf('/') + 1)).toList();
	}

	@Override
	public String getDisplayName(String authenticator) {
		// This is the inverse of getAllNames: the text after the first SEPARATOR becomes the
		// label, e.g. "Crowd (main)", and a string without a separator is used whole.
		return "Crowd (" + authenticator.substring(authenticator.indexOf(SEPARATOR) + 1) + ")";
	}

	@Override
	public boolean allowsPasswordLogin() {
		return true;
	}

	@Override
	public boolean allowsInteractiveLogin() {
		return true;
	}

	@Override
	public boolean canLoginViaAccessKey() {
		return true;
	}

	@Override
	public String sanitizeAuthenticator(String authentication) {
		return authentication;
	}
}
