/*
 * Checks a user's password against the LDAP server named in the user's authenticator, and
 * describes what that kind of account allows. Authenticator names have the form LDAP, SEPARATOR,
 * server name: getAllNames builds them from the configured option ids, and getDisplayName reads
 * the server part back.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.User;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Checks the passwords of users imported from an LDAP server ({@code LDAP:<server name>}) against that server. */
public class LDAPAuthenticator implements IUserAuthenticator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "LDAP";

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String serverName, ServerOptionIndex optionIndex)
			throws StorageException {
		NamedServer<LDAPServerDescription> server = AuthenticationToolUtils.findServer(EAuthenticationTool.LDAP,
				serverName, LDAPServerDescription.class, optionIndex);
		// An unknown server or an empty password fails at once, so no bind is attempted with an
		// empty password.
		if (server == null || password.length == 0) {
			return false;
		}
		try {
			return LDAPUtils.authenticate(server.getDescription(), user.getUsername(), password);
		} catch (LDAPException e) {
			LOGGER.error("LDAP authentication of user '{}' against server '{}' failed: {}", user.getUsername(),
					serverName, e.getMessage(), e);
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
		// Each option id is cut after its first '/'. For example, x/corp gives LDAP + SEPARATOR +
		// corp; an id without '/' is kept whole, because indexOf returns -1 and substring starts
		// at 0.
		return ServerOptionRegistry.getServerMultiOptionAll(AuthenticationToolUtils.getOptionName(
				EAuthenticationTool.LDAP), optionIndex).keySet().stream()
				.map(optionId -> IDENTIFIER + SEPARATOR + optionId.substring(optionId.indexOf('/') + 1)).toList();
	}

	@Override
	public String getDisplayName(String authenticator) {
		// Takes everything after the first SEPARATOR, so LDAP + SEPARATOR + corp is shown as "LDAP
		// (corp)".
		return "LDAP (" + authenticator.substring(authenticator.indexOf(SEPARATOR) + 1) + ")";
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
