package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/** Wraps a byte array so it can be used as key of maps and element of sets (compared by content). */
public class ByteArrayWrapper implements Serializable, Comparable<ByteArrayWrapper> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped bytes. */
	private final byte[] bytes;

	/** Constructor. The array is not copied, so it must not be changed afterwards. */
	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Returns the wrapped bytes. */
	public byte[] getBytes() {
		return bytes;
	}

	/** Returns the number of wrapped bytes. */
	public int getLength() {
		return bytes.length;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ByteArrayWrapper wrapper && Arrays.equals(bytes, wrapper.bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/** Compares the bytes lexicographically as unsigned values. */
	@Override
	public int compareTo(ByteArrayWrapper other) {
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return Arrays.toString(bytes);
	}
}
