package com.melnevo.core.authenticate.melnevo.hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Creates and checks password hashes and routes stored hashes to the strategy that created them. New hashes are
 * Argon2id hashes in the PHC string format ({@code $argon2id$v=19$m=...,t=...,p=...$salt$hash}); hashes of older
 * strategies are wrapped by {@link WrappedHashStrategy} and replaced by the current strategy on the next login.
 */
public class PasswordHashRouter {

	/** The prefix of Argon2id hashes. */
	private static final String ARGON2_PREFIX = "$argon2id$";

	/** The parameters of new hashes, as written in the PHC string. */
	private static final String ARGON2_PARAMETERS = "m=19456,t=2,p=1";

	/** The memory of new hashes in KiB. */
	private static final int MEMORY_KIB = 19456;

	/** The number of iterations of new hashes. */
	private static final int ITERATIONS = 2;

	/** The length of salts and hashes in bytes. */
	private static final int LENGTH = 32;

	/** Source of salts. */
	private static final SecureRandom RANDOM = new SecureRandom();

	private PasswordHashRouter() {
		// static utility
	}

	/** Returns a new hash of the password. */
	public static String hash(byte[] password) {
		byte[] salt = new byte[LENGTH];
		RANDOM.nextBytes(salt);
		byte[] hash = argon2(password, salt, MEMORY_KIB, ITERATIONS, 1);
		return ARGON2_PREFIX + "v=19$" + ARGON2_PARAMETERS + "$" + encode(salt) + "$" + encode(hash);
	}

	/** Returns whether the password matches the stored hash of any supported strategy. */
	public static boolean verify(byte[] password, String storedHash) {
		if (storedHash.startsWith(ARGON2_PREFIX)) {
			return verifyArgon2(password, storedHash);
		}
		if (WrappedHashStrategy.isWrapped(storedHash)) {
			return WrappedHashStrategy.verify(password, storedHash);
		}
		return WrappedHashStrategy.verifyLegacy(password, storedHash);
	}

	/** Returns whether the stored hash was not created with the current strategy and parameters. */
	public static boolean needsRehash(String storedHash) {
		return !storedHash.startsWith(ARGON2_PREFIX + "v=19$" + ARGON2_PARAMETERS + "$");
	}

	/** Returns whether the stored hash is an Argon2 hash, possibly of a wrapped older hash. */
	public static boolean isAlreadyArgon2Based(String storedHash) {
		return storedHash.startsWith(ARGON2_PREFIX) || WrappedHashStrategy.isWrapped(storedHash);
	}

	/** Checks the password against an Argon2id hash in PHC string format. */
	static boolean verifyArgon2(byte[] password, String phcHash) {
		String[] parts = phcHash.split("\\$");
		// parts: "", "argon2id", "v=19", "m=..,t=..,p=..", salt, hash
		if (parts.length != 6) {
			return false;
		}
		int memory = 0;
		int iterations = 0;
		int parallelism = 0;
		for (String parameter : parts[3].split(",")) {
			String[] keyAndValue = parameter.split("=", 2);
			int value = Integer.parseInt(keyAndValue[1]);
			switch (keyAndValue[0]) {
				case "m" -> memory = value;
				case "t" -> iterations = value;
				case "p" -> parallelism = value;
				default -> {
					return false;
				}
			}
		}
		byte[] expected = Base64.getDecoder().decode(parts[5]);
		byte[] actual = argon2(password, Base64.getDecoder().decode(parts[4]), memory, iterations, parallelism,
				expected.length);
		return MessageDigest.isEqual(expected, actual);
	}

	/** Returns the Argon2id hash of the given length. */
	private static byte[] argon2(byte[] password, byte[] salt, int memory, int iterations, int parallelism,
			int length) {
		Argon2BytesGenerator generator = new Argon2BytesGenerator();
		generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(
				Argon2Parameters.ARGON2_VERSION_13).withSalt(salt).withMemoryAsKB(memory).withIterations(iterations)
				.withParallelism(parallelism).build());
		byte[] hash = new byte[length];
		generator.generateBytes(password, hash);
		return hash;
	}

	/** Returns the Argon2id hash with the default length. */
	private static byte[] argon2(byte[] password, byte[] salt, int memory, int iterations, int parallelism) {
		return argon2(password, salt, memory, iterations, parallelism, LENGTH);
	}

	/** Returns the Argon2id hash of the string in PHC string format. */
	static String hashString(String value) {
		return hash(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Encodes bytes as unpadded Base64, as the PHC string format does. */
	private static String encode(byte[] bytes) {
		return Base64.getEncoder().withoutPadding().encodeToString(bytes);
	}
}
