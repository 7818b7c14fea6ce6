package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for byte arrays. Numbers are stored big-endian, so that the byte-wise order of non-negative
 * numbers equals their numeric order.
 */
public final class ByteArrayUtils {

	/** An empty byte array. */
	public static final byte[] EMPTY_ARRAY = new byte[0];

	private ByteArrayUtils() {
		// utility class
	}

	/** Converts the int to a 4-byte array. */
	public static byte[] intToByteArray(int value) {
		byte[] result = new byte[Integer.BYTES];
		storeIntInArray(value, result, 0);
		return result;
	}

	/** Converts the ints to an array holding 4 bytes for each of them. */
	public static byte[] intsToByteArray(int... values) {
		byte[] result = new byte[values.length * Integer.BYTES];
		for (int i = 0; i < values.length; i++) {
			storeIntInArray(values[i], result, i * Integer.BYTES);
		}
		return result;
	}

	/** Converts the list of integers to an array holding 4 bytes for each of them. */
	public static byte[] serializeIntegerList(List<Integer> values) {
		return intsToByteArray(values.stream().mapToInt(Integer::intValue).toArray());
	}

	/** Converts the long to an 8-byte array. */
	public static byte[] longToByteArray(long value) {
		byte[] result = new byte[Long.BYTES];
		putLongIntoByteArray(result, 0, value);
		return result;
	}

	/** Reads the int from a 4-byte array. */
	public static int byteArrayToInt(byte[] bytes) {
		return getIntFromByteArray(bytes, 0);
	}

	/** Reads the long from an 8-byte array. */
	public static long byteArrayToLong(byte[] bytes) {
		return getLongFromByteArray(bytes, 0);
	}

	/** Reads the long from an 8-byte array, or returns an empty optional for null. */
	public static OptionalLong byteArrayToOptionalLong(byte @Nullable [] bytes) {
		if (bytes == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(byteArrayToLong(bytes));
	}

	/** Reads the int stored in the 4 bytes at the given offset. */
	public static int getIntFromByteArray(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8
				| bytes[offset + 3] & 0xff;
	}

	/** Reads the int stored in the first 4 bytes. */
	public static int readIntFromStartOfArray(byte[] bytes) {
		return getIntFromByteArray(bytes, 0);
	}

	/** Reads the long stored in the 8 bytes at the given offset. */
	public static long getLongFromByteArray(byte[] bytes, int offset) {
		return (long) getIntFromByteArray(bytes, offset) << 32 | getIntFromByteArray(bytes, offset + 4) & 0xffffffffL;
	}

	/** Stores the int in the 4 bytes of the array starting at the offset. */
	public static void storeIntInArray(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
	}

	/** Stores the int in the 4 bytes of the array starting at the offset. */
	public static void putIntIntoByteArray(byte[] bytes, int offset, int value) {
		storeIntInArray(value, bytes, offset);
	}

	/** Stores the long in the 8 bytes of the array starting at the offset. */
	public static void putLongIntoByteArray(byte[] bytes, int offset, long value) {
		storeIntInArray((int) (value >>> 32), bytes, offset);
		storeIntInArray((int) value, bytes, offset + 4);
	}

	/** Concatenates the arrays. */
	public static byte[] concat(byte[]... arrays) {
		return concat(Arrays.asList(arrays));
	}

	/** Concatenates the arrays. */
	public static byte[] concat(List<byte[]> arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/** Returns whether the array starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		return array.length >= prefix.length && Arrays.equals(prefix, 0, prefix.length, array, 0, prefix.length);
	}

	/** Returns the array without the given prefix, which it must start with. */
	public static byte[] removePrefix(byte[] prefix, byte[] array) {
		if (!isPrefix(prefix, array)) {
			throw new IllegalArgumentException("Array does not start with the given prefix");
		}
		return Arrays.copyOfRange(array, prefix.length, array.length);
	}

	/** Returns the first index at or after the start index where the array contains the searched bytes, or -1. */
	public static int indexOf(byte[] searched, byte[] array, int startIndex) {
		for (int i = Math.max(0, startIndex); i <= array.length - searched.length; i++) {
			if (Arrays.equals(searched, 0, searched.length, array, i, i + searched.length)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the array contains the searched bytes. */
	public static boolean contains(byte[] searched, byte[] array) {
		return indexOf(searched, array, 0) >= 0;
	}

	/**
	 * Splits the array at the occurrences of the separator into at most {@code limit} parts (all parts if the limit
	 * is not positive); the last part holds the rest of the array.
	 */
	public static List<byte[]> split(byte[] array, byte[] separator, int limit) {
		List<byte[]> parts = new ArrayList<>();
		int start = 0;
		int index;
		while ((limit <= 0 || parts.size() < limit - 1) && (index = indexOf(separator, array, start)) >= 0) {
			parts.add(Arrays.copyOfRange(array, start, index));
			start = index + separator.length;
		}
		parts.add(Arrays.copyOfRange(array, start, array.length));
		return parts;
	}

	/** Returns the first {@code length} bytes of the array. */
	public static byte[] truncate(byte[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/** Compresses the bytes with the deflate algorithm. */
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/** Decompresses bytes compressed by {@link #compress(byte[])}. */
	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Compressed data is truncated or invalid");
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException("Compressed data is invalid", e);
		} finally {
			inflater.end();
		}
	}
}
