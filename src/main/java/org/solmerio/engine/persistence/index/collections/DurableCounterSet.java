package org.solmerio.engine.persistence.index.collections;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Counts per element, kept in memory and written through to a store (each element with its count stored under the
 * element's serialized form). Storage failures surface as {@link IllegalStateException}s.
 */
public class DurableCounterSet<T> {

	/** The store of the counts. */
	private final IStore store;

	/** The counts. */
	private final Map<T, Integer> counts = new ConcurrentHashMap<>();

	/** The stored keys of the elements. */
	private final Map<T, byte[]> keys = new ConcurrentHashMap<>();

	/** Creates the counter set, loading the counts stored in the store. */
	public DurableCounterSet(IStore store) throws StorageException {
		this.store = store;
		Map<byte[], byte[]> stored = new LinkedHashMap<>();
		store.scan(new byte[0], stored::put);
		for (Map.Entry<byte[], byte[]> entry : stored.entrySet()) {
			Pair<T, Integer> elementAndCount = StorageUtils.deserialize(entry.getValue());
			counts.put(elementAndCount.getFirst(), elementAndCount.getSecond());
			keys.put(elementAndCount.getFirst(), entry.getKey());
		}
	}

	/** Adds the increment to the count of the element and returns the new count. */
	public synchronized int inc(T element, int increment) {
		int count = getValue(element) + increment;
		counts.put(element, count);
		byte[] key = keys.computeIfAbsent(element, StorageUtils::serialize);
		try {
			store.put(key, StorageUtils.serialize(new Pair<>(element, count)));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not store count: " + e.getMessage(), e);
		}
		return count;
	}

	/** Returns the count of the element (0 if it has none). */
	public int getValue(Object element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns the elements having a count. */
	public Set<T> getKeys() {
		return new LinkedHashSet<>(counts.keySet());
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/** Removes the count of the element. */
	public synchronized void remove(T element) {
		counts.remove(element);
		byte[] key = keys.remove(element);
		if (key != null) {
			try {
				store.remove(key);
			} catch (StorageException e) {
				throw new IllegalStateException("Could not remove count: " + e.getMessage(), e);
			}
		}
	}

	/** Removes all counts. */
	public synchronized void clear() {
		for (T element : getKeys()) {
			remove(element);
		}
	}
}
