package com.melnevo.core.authenticate.melnevo.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Wraps hashes of the legacy strategy (PBKDF2 with HMAC-SHA256, stored as {@code iterations:salt:hash} in Base64)
 * into an Argon2id hash of the legacy hash, so that stored legacy hashes get Argon2's protection without knowing the
 * passwords. A wrapped hash is {@code $wrapped$iterations:salt$argon2-hash-of-legacy-hash}.
 */
public class WrappedHashStrategy {

	/** The prefix of wrapped hashes. */
	private static final String WRAPPED_PREFIX = "$wrapped$";

	/** The separator of the parts of a legacy hash. */
	private static final String LEGACY_SEPARATOR = ":";

	private WrappedHashStrategy() {
		// static utility
	}

	/** Wraps the legacy hash. */
	public static String wrapExistingHash(String legacyHash) {
		String[] parts = legacyHash.split(LEGACY_SEPARATOR);
		if (parts.length != 3) {
			throw new IllegalArgumentException("Not a legacy password hash.");
		}
		return WRAPPED_PREFIX + parts[0] + LEGACY_SEPARATOR + parts[1] + "$"
				+ PasswordHashRouter.hashString(parts[2]);
	}

	/** Returns whether the hash is a wrapped hash. */
	static boolean isWrapped(String storedHash) {
		return storedHash.startsWith(WRAPPED_PREFIX);
	}

	/** Checks the password against a wrapped hash. */
	static boolean verify(byte[] password, String wrappedHash) {
		String rest = wrappedHash.substring(WRAPPED_PREFIX.length());
		int separatorIndex = rest.indexOf('$');
		if (separatorIndex < 0) {
			return false;
		}
		String[] legacyParameters = rest.substring(0, separatorIndex).split(LEGACY_SEPARATOR);
		if (legacyParameters.length != 2) {
			return false;
		}
		String legacyHash = encode(pbkdf2(password, Integer.parseInt(legacyParameters[0]),
				Base64.getDecoder().decode(legacyParameters[1])));
		return PasswordHashRouter.verifyArgon2(legacyHash.getBytes(StandardCharsets.UTF_8),
				rest.substring(separatorIndex + 1));
	}

	/** Checks the password against a legacy hash. */
	static boolean verifyLegacy(byte[] password, String legacyHash) {
		String[] parts = legacyHash.split(LEGACY_SEPARATOR);
		if (parts.length != 3) {
			return false;
		}
		byte[] expected = Base64.getDecoder().decode(parts[2]);
		byte[] actual = pbkdf2(password, Integer.parseInt(parts[0]), Base64.getDecoder().decode(parts[1]));
		return MessageDigest.isEqual(expected, actual);
	}

	/** Computes the legacy hash. */
	private static byte[] pbkdf2(byte[] password, int iterations, byte[] salt) {
		char[] passwordChars = new String(password, StandardCharsets.UTF_8).toCharArray();
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(passwordChars, salt, iterations, 256)).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IllegalStateException("PBKDF2 is not available", e);
		}
	}

	/** Encodes bytes as Base64. */
	private static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
