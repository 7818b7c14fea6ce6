/*
 * Implements IUserAuthenticator so that a user assigned to it cannot log in at all. Passwords are
 * always rejected and no new authenticator string is generated. Password, interactive and
 * access-key login are all reported as disallowed, while switching to another authenticator stays
 * allowed.
 */
package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Blocks all logins of users, e.g. of disabled users. */
public class DenyAllAuthenticator implements IUserAuthenticator {

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "DenyAll";

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// Fails for any password, so no credential can succeed.
		return false;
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
	public List<String> getAllNames(ServerOptionIndex optionIndex) {
		return List.of(IDENTIFIER);
	}

	@Override
	public String getDisplayName(String authenticator) {
		return "Login disabled";
	}

	@Override
	public boolean allowsPasswordLogin() {
		return false;
	}

	@Override
	public boolean allowsInteractiveLogin() {
		return false;
	}

	@Override
	public boolean canLoginViaAccessKey() {
		// Unlike the access-key-only authenticator, this also refuses access keys, which closes
		// the last login path.
		return false;
	}

	@Override
	public String sanitizeAuthenticator(String authentication) {
		// Returned unchanged; this mode does not blank the string the way the hash-based one does.
		return authentication;
	}
}
