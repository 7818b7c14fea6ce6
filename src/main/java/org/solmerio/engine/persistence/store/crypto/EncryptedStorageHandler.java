package org.solmerio.engine.persistence.store.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/**
 * Encrypts stored values with AES-GCM. Values are written with the primary key; reading also tries the alternative
 * keys, so that data written with an earlier key stays readable. Keys are derived from a pass phrase (the content of a
 * key file, or a built-in phrase for the default key).
 */
public final class EncryptedStorageHandler {

	/** Pass phrase of the default key. */
	private static final String DEFAULT_PASS_PHRASE = "melnevo-default-storage-key";

	/** Salt of the key derivation. */
	private static final byte[] SALT = "melnevo-storage".getBytes(StandardCharsets.UTF_8);

	/** Length of the initialization vector prepended to encrypted values. */
	private static final int IV_LENGTH = 12;

	/** The primary key, used for writing. */
	private static volatile @Nullable SecretKeySpec primaryKey;

	/** Keys additionally tried when reading. */
	private static final List<SecretKeySpec> ALTERNATIVE_KEYS = new CopyOnWriteArrayList<>();

	private EncryptedStorageHandler() {
		// static utility
	}

	/** Returns the built-in default key. */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		return deriveKey(DEFAULT_PASS_PHRASE);
	}

	/** Creates the key whose pass phrase is the (trimmed) content of the file. */
	public static SecretKeySpec createKey(File keyFile)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return deriveKey(Files.readString(keyFile.toPath(), StandardCharsets.UTF_8).trim());
	}

	/** Derives an AES key from the pass phrase. */
	private static SecretKeySpec deriveKey(String passPhrase) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec specification = new PBEKeySpec(passPhrase.toCharArray(), SALT, 65536, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(specification).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	/** Sets the key used for writing. */
	public static void setPrimaryKey(SecretKeySpec key) {
		primaryKey = key;
	}

	/** Returns the key used for writing. */
	public static SecretKeySpec getPrimaryKey() throws StorageException {
		SecretKeySpec key = primaryKey;
		if (key == null) {
			throw new StorageException("No encryption key has been set up");
		}
		return key;
	}

	/** Adds a key that is tried when reading. */
	public static void addAlternativeKey(SecretKeySpec key) {
		ALTERNATIVE_KEYS.add(key);
	}

	/** Encrypts the data with the key; the result starts with a random initialization vector. */
	public static byte[] encrypt(byte[] data, SecretKeySpec key) throws StorageException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new StorageException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/** Decrypts data encrypted with the primary or one of the alternative keys. */
	public static byte[] decrypt(byte[] encrypted) throws StorageException {
		GeneralSecurityException failure = null;
		for (SecretKeySpec key : readKeys()) {
			try {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
				return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
			} catch (GeneralSecurityException e) {
				failure = e;
			}
		}
		throw new StorageException("Could not decrypt stored value with any of the configured keys", failure);
	}

	/** Returns the keys to try when reading, the primary key first. */
	private static List<SecretKeySpec> readKeys() throws StorageException {
		List<SecretKeySpec> keys = new CopyOnWriteArrayList<>();
		keys.add(getPrimaryKey());
		keys.addAll(ALTERNATIVE_KEYS);
		return keys;
	}

	/** Store that encrypts values on writing and decrypts them on reading. */
	public static class EncryptingStore extends CompressingStore {

		/** Constructor. */
		public EncryptingStore(IStore store) {
			super(store);
		}

		@Override
		protected byte[] applyTransformation(byte[] value) {
			try {
				return encrypt(value, getPrimaryKey());
			} catch (StorageException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		@Override
		protected byte[] reverseTransformation(byte[] value) {
			try {
				return decrypt(value);
			} catch (StorageException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
