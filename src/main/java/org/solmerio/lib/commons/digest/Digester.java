package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Computes digests (hashes). */
public final class Digester {

	private Digester() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Every Java platform must support MD5", e);
		}
	}

	/** Returns the MD5 digest of the UTF-8 bytes of the string as lower-case hex string. */
	public static String createMD5Digest(String content) {
		return createMD5Digest(content.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the MD5 digest of the bytes as lower-case hex string. */
	public static String createMD5Digest(byte[] content) {
		return HexFormat.of().formatHex(getMD5().digest(content));
	}

	/** Returns the MD5 digest of the strings (each with its length, so the split is part of the digest). */
	public static String createMD5Digest(Collection<String> contents) {
		MessageDigest digest = getMD5();
		for (String content : contents) {
			byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
			digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
			digest.update((byte) ':');
			digest.update(bytes);
		}
		return HexFormat.of().formatHex(digest.digest());
	}
}
