/*
 * Implements IUserAuthenticator for users who may sign in only through access keys. Password
 * checks always fail, no password-based authenticator string is ever produced, and password and
 * interactive login are reported as off, while access-key login is reported as on.
 */
package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Lets technical users log in only with access keys, not with a password. */
public class AccessKeyOnlyAuthenticator implements IUserAuthenticator {

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "AccessKeyOnly";

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// Rejects every password regardless of its value, so no password can log such a user in.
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
		// Null, because this mode has no password from which an authenticator string could be
		// built.
		return null;
	}

	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) {
		return List.of(IDENTIFIER);
	}

	@Override
	public String getDisplayName(String authenticator) {
		return "Access keys only";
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
		return true;
	}

	@Override
	public String sanitizeAuthenticator(String authentication) {
		// Passed through unchanged, unlike the hash-based authenticator, which blanks the string.
		return authentication;
	}
}
