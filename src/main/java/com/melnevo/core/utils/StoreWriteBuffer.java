package com.melnevo.core.utils;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collects entries for a store and writes them in batches: whenever the collected values exceed a size limit and on
 * {@link #flush()}.
 */
public class StoreWriteBuffer {

	/** The default size (bytes of keys and values) after which the buffer is written. */
	public static final long DEFAULT_MAX_BUFFER_SIZE = 16L * 1024 * 1024;

	private final IStore store;

	private final long maxBufferSize;

	private final PairList<byte[], byte[]> buffer = new PairList<>();

	private long bufferSize;

	/** Constructor with the default buffer size. */
	public StoreWriteBuffer(IStore store) {
		this(store, DEFAULT_MAX_BUFFER_SIZE);
	}

	/** Constructor. */
	public StoreWriteBuffer(IStore store, long maxBufferSize) {
		this.store = store;
		this.maxBufferSize = maxBufferSize;
	}

	/** Adds the entry; writes the buffer if it got too large. */
	public void add(byte[] key, byte[] value) throws StorageException {
		buffer.add(key, value);
		bufferSize += key.length + value.length;
		if (bufferSize >= maxBufferSize) {
			flush();
		}
	}

	/** Writes all collected entries. */
	public void flush() throws StorageException {
		if (buffer.isEmpty()) {
			return;
		}
		store.put(buffer);
		buffer.clear();
		bufferSize = 0;
	}
}
