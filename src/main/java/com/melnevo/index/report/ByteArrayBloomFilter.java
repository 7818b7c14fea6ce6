package com.melnevo.index.report;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Bloom filter of byte arrays over a bit set of {@code 64 * data.length} bits. The bit positions of an element are
 * derived by double hashing from the two halves of its 128-bit Murmur3 hash, so filters created by another instance
 * can be queried. {@link #contains(byte[])} never misses an element that was added, but may report elements that
 * were not.
 */
public class ByteArrayBloomFilter {

	/** The number of bit positions per element. */
	private final int hashFunctionCount;

	/** The bit set. */
	private final long[] data;

	/** Creates the filter of the given bit set. */
	public ByteArrayBloomFilter(int hashFunctionCount, long[] data) {
		if (hashFunctionCount < 1 || data.length == 0) {
			throw new IllegalArgumentException(
					"Bloom filter needs at least one hash function and one word, but got " + hashFunctionCount
							+ " and " + data.length);
		}
		this.hashFunctionCount = hashFunctionCount;
		this.data = data;
	}

	/** Returns the number of bit positions per element. */
	public int getHashFunctionCount() {
		return hashFunctionCount;
	}

	/** Returns the bit set. */
	public long[] getData() {
		return data;
	}

	/** Adds the element. */
	public void add(byte[] element) {
		long[] hashes = hash(element);
		for (int i = 0; i < hashFunctionCount; i++) {
			long bit = bitIndex(hashes, i);
			data[(int) (bit >>> 6)] |= 1L << (bit & 63);
		}
	}

	/** Returns whether the element may have been added (false means it was certainly not). */
	public boolean contains(byte[] element) {
		long[] hashes = hash(element);
		for (int i = 0; i < hashFunctionCount; i++) {
			long bit = bitIndex(hashes, i);
			if ((data[(int) (bit >>> 6)] & (1L << (bit & 63))) == 0) {
				return false;
			}
		}
		return true;
	}

	private long bitIndex(long[] hashes, int i) {
		long combined = hashes[0] + i * hashes[1];
		return Math.floorMod(combined, (long) data.length * Long.SIZE);
	}

	private static long[] hash(byte[] element) {
		HashCode hashCode = Hashing.murmur3_128().hashBytes(element);
		ByteBuffer buffer = ByteBuffer.wrap(hashCode.asBytes()).order(ByteOrder.LITTLE_ENDIAN);
		return new long[] { buffer.getLong(), buffer.getLong() };
	}
}
