package org.solmerio.engine.persistence.index.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A list kept only in a store, so that all servers sharing the store see the same elements; elements are stored
 * (Java-serialized) under increasing numbers.
 */
public class DurableDistributedList<T> {

	/** The store of the list. */
	private final IStore store;

	/** Generates the numbers of the elements. */
	private final DurableIdGenerator numbers;

	/** Constructor. */
	public DurableDistributedList(IStore store) {
		this.store = store;
		this.numbers = new DurableIdGenerator(store, new byte[] { 0 });
	}

	/** Appends the element. */
	public void add(T element) throws StorageException {
		byte[] key = ByteArrayUtils.concat(new byte[] { 1 }, ByteArrayUtils.longToByteArray(numbers.getNextId()));
		store.put(key, StorageUtils.serialize(element));
	}

	/** Returns all elements in insertion order and removes them. */
	public List<T> getAllAndClear() throws StorageException {
		Lock lock = store.obtainLock("durable-list");
		lock.lock();
		try {
			List<byte[]> keys = new ArrayList<>();
			List<byte[]> values = new ArrayList<>();
			store.scan(new byte[] { 1 }, (key, value) -> {
				keys.add(key);
				values.add(value);
			});
			store.remove(keys);
			return StorageUtils.deserializeValues(values);
		} finally {
			lock.unlock();
		}
	}
}
