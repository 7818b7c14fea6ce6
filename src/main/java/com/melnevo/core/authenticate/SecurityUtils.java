package com.melnevo.core.authenticate;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Security related utility methods. */
public class SecurityUtils {

	private SecurityUtils() {
		// static utility
	}

	/** Returns the UTF-8 bytes of the characters without creating a String that would stay in memory. */
	public static byte[] asByteArray(char[] chars) {
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		Arrays.fill(buffer.array(), (byte) 0);
		return bytes;
	}
}
