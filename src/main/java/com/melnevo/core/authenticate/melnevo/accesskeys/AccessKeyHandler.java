package com.melnevo.core.authenticate.melnevo.accesskeys;

import com.melnevo.core.authenticate.melnevo.HashedStoredAuthenticator;
import com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;

/** Creates and checks access keys. */
public class AccessKeyHandler {

	/** The prefix of stored access key hashes. */
	private static final String HASH_PREFIX = HashedStoredAuthenticator.IDENTIFIER + ":";

	/** The length of access keys in random bytes. */
	private static final int KEY_BYTES = 24;

	/** Source of access keys. */
	private static final SecureRandom RANDOM = new SecureRandom();

	private AccessKeyHandler() {
		// static utility
	}

	/** Creates a new random access key for the user, stores its hash and returns the key. */
	public static String createAndStoreEncryptedAccessKey(String username, EncryptedAccessKeyIndex index)
			throws StorageException {
		byte[] keyBytes = new byte[KEY_BYTES];
		RANDOM.nextBytes(keyBytes);
		String accessKey = Base64.getUrlEncoder().withoutPadding().encodeToString(keyBytes);
		String hash = HASH_PREFIX + PasswordHashRouter.hash(accessKey.getBytes(StandardCharsets.UTF_8));
		index.addAccessKey(username, new AccessKey(UUID.randomUUID().toString(), hash, System.currentTimeMillis()));
		return accessKey;
	}

	/** Returns whether the access key is one of the user's keys. */
	public static boolean isValidAccessKey(String username, String accessKey, EncryptedAccessKeyIndex index)
			throws StorageException {
		byte[] keyBytes = accessKey.getBytes(StandardCharsets.UTF_8);
		for (AccessKey storedKey : index.getAccessKeys(username)) {
			if (storedKey.hash().startsWith(HASH_PREFIX)
					&& PasswordHashRouter.verify(keyBytes, storedKey.hash().substring(HASH_PREFIX.length()))) {
				return true;
			}
		}
		return false;
	}
}
