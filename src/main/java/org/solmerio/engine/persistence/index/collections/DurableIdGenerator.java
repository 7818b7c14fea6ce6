package org.solmerio.engine.persistence.index.collections;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Generates ids that are unique across restarts (and servers sharing the store), counting up from 1. */
public class DurableIdGenerator {

	/** The store holding the counter. */
	private final IStore store;

	/** The key of the counter. */
	private final byte[] key;

	/** Constructor. */
	public DurableIdGenerator(IStore store, byte[] key) {
		this.store = store;
		this.key = key;
	}

	/** Returns the next id. */
	public long getNextId() throws StorageException {
		Lock lock = store.obtainLock("id-generator");
		lock.lock();
		try {
			byte[] last = store.get(key);
			long next = (last == null ? 0 : ByteArrayUtils.byteArrayToLong(last)) + 1;
			store.put(key, ByteArrayUtils.longToByteArray(next));
			return next;
		} finally {
			lock.unlock();
		}
	}
}
