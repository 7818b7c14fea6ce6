package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4SafeDecompressor;

/**
 * Compression of stored values with LZ4. A compressed value is the length of the uncompressed data (4 bytes) followed
 * by the compressed data.
 */
public final class LZ4Utils {

	/** Largest uncompressed size that can be compressed, leaving room for the compression overhead. */
	private static final int MAX_COMPRESSIBLE_SIZE = Integer.MAX_VALUE / 2;

	/** The compressor. */
	private static final LZ4Compressor COMPRESSOR = LZ4Factory.fastestInstance().fastCompressor();

	/** The decompressor; it checks the compressed data, so bytes that are no LZ4 value end in an error. */
	private static final LZ4SafeDecompressor DECOMPRESSOR = LZ4Factory.fastestInstance().safeDecompressor();

	private LZ4Utils() {
		// static utility
	}

	/** Whether data of the given size can be compressed. */
	public static boolean isCompressibleSize(int size) {
		return size >= 0 && size <= MAX_COMPRESSIBLE_SIZE;
	}

	/** Compresses the data. */
	public static byte[] compress(byte[] data) {
		if (!isCompressibleSize(data.length)) {
			throw new IllegalArgumentException("Data of " + data.length + " bytes is too large to compress");
		}
		byte[] result = new byte[4 + COMPRESSOR.maxCompressedLength(data.length)];
		ByteBuffer.wrap(result).putInt(data.length);
		int compressedLength = COMPRESSOR.compress(data, 0, data.length, result, 4);
		byte[] trimmed = new byte[4 + compressedLength];
		System.arraycopy(result, 0, trimmed, 0, trimmed.length);
		return trimmed;
	}

	/**
	 * Decompresses data written by {@link #compress(byte[])}.
	 *
	 * @throws LZ4Exception
	 *             if the data is no value written by {@link #compress(byte[])}.
	 */
	public static byte[] decompress(byte[] compressed) {
		int length = ByteBuffer.wrap(compressed).getInt();
		// LZ4 data expands at most 255-fold
		if (length < 0 || length > 255L * (compressed.length - 4)) {
			throw new LZ4Exception("Malformed compressed value: uncompressed length " + length);
		}
		byte[] result = new byte[length];
		if (DECOMPRESSOR.decompress(compressed, 4, compressed.length - 4, result, 0) != length) {
			throw new LZ4Exception("Malformed compressed value: not " + length + " bytes long uncompressed");
		}
		return result;
	}
}
