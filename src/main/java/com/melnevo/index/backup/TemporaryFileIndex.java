package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Stores temporary files (e.g. uploaded backups to import or exported backups to download) in the storage system, so
 * that all cluster nodes can access them. Each file is stored in chunks together with an entry holding its size and
 * creation time; old files are removed by the {@link TemporaryFileIndexCleanupTrigger}.
 */
@Index(name = TemporaryFileIndex.INDEX_NAME)
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "temporary-files";

	/** The size of the chunks in which files are stored. */
	private static final int CHUNK_SIZE = 4 * 1024 * 1024;

	/** Prefix of the keys holding the size and creation time of a file. */
	private static final String INFO_PREFIX = "info/";

	/** Prefix of the keys holding the chunks of a file. */
	private static final String CHUNK_PREFIX = "chunk/";

	/** Constructor. */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/** Returns a new, unique name for a temporary file. */
	public String getTemporaryFileName() {
		return "tmp-" + UUID.randomUUID();
	}

	/** Returns whether a completely written file with the given name exists. */
	public boolean fileExists(String name) throws StorageException {
		return store.getWithString(INFO_PREFIX + name) != null;
	}

	/**
	 * Returns a stream that writes the file with the given name, replacing a former file of that name. The file
	 * becomes visible when the stream is closed; storage errors are reported as {@link IOException}s.
	 */
	public OutputStream writeFile(String name) {
		return new ChunkWritingStream(name);
	}

	/** Returns a stream reading the file with the given name. */
	public InputStream readFile(String name) throws IOException {
		try {
			return Channels.newInputStream(openReadChannel(name));
		} catch (StorageException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Returns a read-only channel on the file with the given name. */
	public SeekableByteChannel openReadChannel(String name) throws StorageException {
		byte[] info = store.getWithString(INFO_PREFIX + name);
		if (info == null) {
			throw new StorageException("Temporary file " + name + " does not exist.");
		}
		return new ChunkReadingChannel(name, ByteBuffer.wrap(info).getLong());
	}

	/** Deletes the file with the given name (if it exists). */
	public void deleteFile(String name) throws StorageException {
		store.removeWithString(INFO_PREFIX + name);
		store.removeByPrefix(CHUNK_PREFIX + name + "/");
	}

	/** Deletes all files created before the given time (ms since 1970) and returns their names. */
	public List<String> deleteFilesCreatedBefore(long timestamp) throws StorageException {
		List<String> names = new ArrayList<>();
		store.scan(INFO_PREFIX, (key, value) -> {
			if (ByteBuffer.wrap(value).getLong(Long.BYTES) < timestamp) {
				names.add(new String(key, StandardCharsets.UTF_8).substring(INFO_PREFIX.length()));
			}
		});
		for (String name : names) {
			deleteFile(name);
		}
		return names;
	}

	/** Returns the key of the chunk with the given number. */
	private static String chunkKey(String name, long chunk) {
		return CHUNK_PREFIX + name + "/" + String.format("%012d", chunk);
	}

	/** Writes a file chunk by chunk. */
	private class ChunkWritingStream extends OutputStream {

		private final String name;

		private final byte[] buffer = new byte[CHUNK_SIZE];

		private int bufferFill = 0;

		private long chunkCount = 0;

		private long size = 0;

		private boolean closed = false;

		private ChunkWritingStream(String name) {
			this.name = name;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			if (closed) {
				throw new IOException("Stream already closed.");
			}
			while (length > 0) {
				int count = Math.min(length, CHUNK_SIZE - bufferFill);
				System.arraycopy(bytes, offset, buffer, bufferFill, count);
				bufferFill += count;
				size += count;
				offset += count;
				length -= count;
				if (bufferFill == CHUNK_SIZE) {
					flushChunk();
				}
			}
		}

		/** Stores the buffered bytes as next chunk. */
		private void flushChunk() throws IOException {
			try {
				if (chunkCount == 0) {
					deleteFile(name);
				}
				byte[] chunk = new byte[bufferFill];
				System.arraycopy(buffer, 0, chunk, 0, bufferFill);
				store.putWithString(chunkKey(name, chunkCount++), chunk);
				bufferFill = 0;
			} catch (StorageException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			if (bufferFill > 0 || chunkCount == 0) {
				flushChunk();
			}
			try {
				store.putWithString(INFO_PREFIX + name, ByteBuffer.allocate(2 * Long.BYTES).putLong(size)
						.putLong(System.currentTimeMillis()).array());
			} catch (StorageException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	/** Reads a file chunk by chunk, loading each chunk when it is first needed. */
	private class ChunkReadingChannel implements SeekableByteChannel {

		private final String name;

		private final long size;

		private long position = 0;

		private long loadedChunkNumber = -1;

		private byte @Nullable [] loadedChunk;

		private boolean open = true;

		private ChunkReadingChannel(String name, long size) {
			this.name = name;
			this.size = size;
		}

		@Override
		public int read(ByteBuffer destination) throws IOException {
			ensureOpen();
			if (position >= size) {
				return -1;
			}
			int read = 0;
			while (destination.hasRemaining() && position < size) {
				byte[] chunk = loadChunk(position / CHUNK_SIZE);
				int offset = (int) (position % CHUNK_SIZE);
				int count = Math.min(destination.remaining(), chunk.length - offset);
				if (count <= 0) {
					throw new IOException("Temporary file " + name + " is incomplete.");
				}
				destination.put(chunk, offset, count);
				position += count;
				read += count;
			}
			return read;
		}

		/** Returns the chunk with the given number. */
		private byte[] loadChunk(long chunkNumber) throws IOException {
			if (loadedChunk == null || chunkNumber != loadedChunkNumber) {
				try {
					loadedChunk = store.getWithString(chunkKey(name, chunkNumber));
				} catch (StorageException e) {
					throw new IOException(e.getMessage(), e);
				}
				if (loadedChunk == null) {
					throw new IOException("Temporary file " + name + " is incomplete.");
				}
				loadedChunkNumber = chunkNumber;
			}
			return loadedChunk;
		}

		private void ensureOpen() throws ClosedChannelException {
			if (!open) {
				throw new ClosedChannelException();
			}
		}

		@Override
		public int write(ByteBuffer source) {
			throw new NonWritableChannelException();
		}

		@Override
		public long position() throws IOException {
			ensureOpen();
			return position;
		}

		@Override
		public SeekableByteChannel position(long newPosition) throws IOException {
			ensureOpen();
			if (newPosition < 0) {
				throw new IllegalArgumentException("Negative position: " + newPosition);
			}
			position = newPosition;
			return this;
		}

		@Override
		public long size() throws IOException {
			ensureOpen();
			return size;
		}

		@Override
		public SeekableByteChannel truncate(long newSize) {
			throw new NonWritableChannelException();
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public void close() {
			open = false;
			loadedChunk = null;
		}
	}
}
