/*
 * Implements password login against a hash kept inside the user's authenticator string.
 * generateNewAuthenticator prefixes a fresh PasswordHashRouter hash with the identifier and
 * separator. authenticate hands the stored string to PasswordHashRouter.verify, which picks
 * Argon2id, wrapped or legacy checking from the string's prefix. Password changes, switching and
 * every login path are allowed, and sanitizeAuthenticator empties the string.
 */
package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.util.List;

/**
 * Authenticates users with a password whose hash is stored in the user's authenticator string
 * ({@code HashedStored:<hash>}).
 */
public class HashedStoredAuthenticator implements IUserAuthenticator {

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "HashedStored";

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		// verify chooses its strategy from the start of the string it receives: $argon2id$ goes to
		// Argon2id, $wrapped$ to the wrapped check, and anything else is parsed as a legacy
		// iterations:salt:hash.
		return PasswordHashRouter.verify(password, authentication);
	}

	@Override
	public boolean allowsPasswordChanges() {
		return true;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	@Override
	public String generateNewAuthenticator(byte[] password) {
		// A new random salt is drawn on each call, so the same password gives a different string
		// every time, shaped like HashedStored, SEPARATOR, then
		// $argon2id$v=19$m=19456,t=2,p=1$salt$hash.
		return IDENTIFIER + SEPARATOR + PasswordHashRouter.hash(password);
	}

	@Override
	public List<String> getAllNames(ServerOptionIndex optionIndex) {
		return List.of(IDENTIFIER);
	}

	@Override
	public String getDisplayName(String authenticator) {
		return "Password stored in Melnevo";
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
		// The hash must not leave the server.
		return "";
	}
}
