package org.solmerio.lib.commons.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Output stream that keeps the written bytes in a list of fixed-size chunks, so that large data needs no single
 * contiguous array while writing. The last chunk is filled only up to {@link #getLastChunkSize()}.
 */
public class ChunkOutputStream extends OutputStream {

	/** The default size of the chunks. */
	private static final int DEFAULT_CHUNK_SIZE = 64 * 1024;

	/** The size of each chunk. */
	private final int chunkSize;

	/** The chunks written so far. */
	private final List<byte[]> chunks = new ArrayList<>();

	/** The number of bytes used in the last chunk. */
	private int lastChunkSize;

	/** Creates a stream with the default chunk size. */
	public ChunkOutputStream() {
		this(DEFAULT_CHUNK_SIZE);
	}

	/** Creates a stream with the given chunk size. */
	public ChunkOutputStream(int chunkSize) {
		this.chunkSize = chunkSize;
		this.lastChunkSize = chunkSize;
	}

	@Override
	public void write(int b) {
		ensureSpace();
		chunks.getLast()[lastChunkSize++] = (byte) b;
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		int written = 0;
		while (written < length) {
			ensureSpace();
			int count = Math.min(length - written, chunkSize - lastChunkSize);
			System.arraycopy(bytes, offset + written, chunks.getLast(), lastChunkSize, count);
			lastChunkSize += count;
			written += count;
		}
	}

	/** Adds a new chunk if the last one is full. */
	private void ensureSpace() {
		if (lastChunkSize == chunkSize) {
			chunks.add(new byte[chunkSize]);
			lastChunkSize = 0;
		}
	}

	/** Returns the chunks (a mutable list); only the first {@link #getLastChunkSize()} bytes of the last are used. */
	public List<byte[]> getChunks() {
		return chunks;
	}

	/** Returns the size of each chunk. */
	public int getChunkSize() {
		return chunkSize;
	}

	/** Returns the number of bytes used in the last chunk. */
	public int getLastChunkSize() {
		return lastChunkSize;
	}
}
