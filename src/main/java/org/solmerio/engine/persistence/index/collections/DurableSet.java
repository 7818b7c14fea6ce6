package org.solmerio.engine.persistence.index.collections;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A set kept in memory and written through to a store, so that it survives restarts. Each element is stored
 * (Java-serialized) under a number; storage failures surface as {@link IllegalStateException}s.
 */
public class DurableSet<T> extends AbstractSet<T> {

	/** Key of the next free number. */
	private static final byte[] NEXT_NUMBER_KEY = { 0 };

	/** The store of the set. */
	private final IStore store;

	/** The elements with their numbers, in insertion order. */
	private final Map<T, Long> elements = new LinkedHashMap<>();

	/** The next free number. */
	private long nextNumber;

	/** Creates the set, loading the elements stored in the store. */
	public DurableSet(IStore store) throws StorageException {
		this.store = store;
		byte[] next = store.get(NEXT_NUMBER_KEY);
		nextNumber = next == null ? 1 : ByteArrayUtils.byteArrayToLong(next);
		Map<byte[], byte[]> stored = new LinkedHashMap<>();
		store.scan(new byte[] { 1 }, stored::put);
		for (Map.Entry<byte[], byte[]> entry : stored.entrySet()) {
			T element = StorageUtils.deserialize(entry.getValue());
			elements.put(element, ByteArrayUtils.getLongFromByteArray(entry.getKey(), 1));
		}
	}

	/** Returns the key of the element number. */
	private static byte[] key(long number) {
		return ByteArrayUtils.concat(new byte[] { 1 }, ByteArrayUtils.longToByteArray(number));
	}

	@Override
	public synchronized boolean add(T element) {
		if (elements.containsKey(element)) {
			return false;
		}
		long number = nextNumber++;
		try {
			store.put(NEXT_NUMBER_KEY, ByteArrayUtils.longToByteArray(nextNumber));
			store.put(key(number), StorageUtils.serialize(element));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not store element of durable set: " + e.getMessage(), e);
		}
		elements.put(element, number);
		return true;
	}

	@Override
	public synchronized boolean remove(@Nullable Object element) {
		Long number = elements.remove(element);
		if (number == null) {
			return false;
		}
		try {
			store.remove(key(number));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not remove element of durable set: " + e.getMessage(), e);
		}
		return true;
	}

	@Override
	public synchronized boolean contains(@Nullable Object element) {
		return elements.containsKey(element);
	}

	@Override
	public synchronized int size() {
		return elements.size();
	}

	@Override
	public synchronized void clear() {
		for (T element : new ArrayList<>(elements.keySet())) {
			remove(element);
		}
	}

	/** Iterates over a snapshot of the elements; removal through the iterator removes from the set. */
	@Override
	public synchronized Iterator<T> iterator() {
		Iterator<T> snapshot = new ArrayList<>(elements.keySet()).iterator();
		return new Iterator<>() {

			/** The element returned last. */
			private @Nullable T current;

			@Override
			public boolean hasNext() {
				return snapshot.hasNext();
			}

			@Override
			public T next() {
				current = snapshot.next();
				return current;
			}

			@Override
			public void remove() {
				DurableSet.this.remove(current);
			}
		};
	}
}
