package com.melnevo.core.utils;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class that collects all functions to generate xxHash checksums.
 */
public class XXHashUtils {

	/**
	 * fastestInstance may choose a native or a pure Java implementation. They all compute the same
	 * hash values.
	 */
	private static final XXHashFactory FACTORY = XXHashFactory.fastestInstance();

	/**
	 * Generate an 64-bit xxHash checksum of the given data.
	 */
	public static long xxhash64(byte[] data) {
		return FACTORY.hash64().hash(data, 0, data.length, 0);
	}

	/**
	 * Generate an 64-bit xxHash checksum of the given data.
	 */
	public static long xxhash64(String string) {
		// Equal strings must map to equal bytes, so hashes stay comparable with the streaming
		// updateHash(String).
		return xxhash64(StringUtils.stringToBytes(string));
	}

	/**
	 * Use this function to create an instance of {@link StreamingXXHash64}. The created instance allows you to
	 * update it with data as the data passes by. This is the way to generate an xxHash checksum if the total size cannot
	 * be known upfront, e.g. in I/O streams.
	 */
	public static StreamingXXHash64 streamingHash64() {
		// The seed is 0, the same as in the one-shot methods, so streaming the same bytes yields
		// the same value as xxhash64(byte[]).
		return FACTORY.newStreamingHash64(0);
	}

	/** Generate a 32-bit checksum for the given data. */
	public static int hash32(byte[] bytes) {
		return FACTORY.hash32().hash(bytes, 0, bytes.length, 0);
	}

	/** Update the given hash with the specified {@code data}. */
	public static void updateHash(StreamingXXHash64 hash, byte[] data) {
		hash.update(data, 0, data.length);
	}

	/** Update the given hash with the specified {@code string}. */
	public static void updateHash(StreamingXXHash64 hash, String string) {
		updateHash(hash, StringUtils.stringToBytes(string));
	}

	/** Generates and returns a human-readable string of the given hash. */
	public static String asReadableString(StreamingXXHash64 hash) {
		// Long.toHexString prints the value as unsigned and drops leading zeros, so the result is
		// 1 to 16 hex digits long. For example, 255 gives "ff" and -1 gives "ffffffffffffffff".
		return Long.toHexString(hash.getValue());
	}
}
