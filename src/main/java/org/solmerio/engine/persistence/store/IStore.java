package org.solmerio.engine.persistence.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A key-value store with byte array keys and values. Keys are ordered lexicographically, comparing the bytes as
 * unsigned values; scans visit the entries in this order.
 */
public interface IStore {

	/** Returns the value stored for the key, or {@code null} if there is none. */
	byte @Nullable [] get(byte[] key) throws StorageException;

	/** Returns the values of the given keys in the order of the keys, {@code null} for missing keys. */
	default List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
		List<byte @Nullable []> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** Stores the value under the key, replacing any previous value. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Stores all given key-value pairs. */
	default void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	/** Removes the entry of the key, if any. */
	void remove(byte[] key) throws StorageException;

	/** Removes the entries of all given keys. */
	default void remove(List<byte[]> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	/** Removes all entries whose key starts with the given prefix. */
	default void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/**
	 * Calls the callback for all entries with keys from the begin key (inclusive) to the end key (exclusive; no upper
	 * bound if {@code null}).
	 */
	void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException;

	/** Calls the callback for all entries whose key starts with the prefix. */
	default void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, StorageUtils.generatePrefixEndKey(prefix), callback);
	}

	/** Like {@link #scan(byte[], IKeyValueCallback)}, but passes {@code null} values to the callback. */
	default void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(prefix, StorageUtils.generatePrefixEndKey(prefix), callback);
	}

	/** Like {@link #scan(byte[], byte[], IKeyValueCallback)}, but passes {@code null} values to the callback. */
	default void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scan(beginKey, endKey, (key, value) -> callback.callback(key, null));
	}

	/**
	 * Returns the lock of the given name. All views of the same underlying store return the same lock for the same
	 * name.
	 */
	Lock obtainLock(String name);

	/** Returns the capability of the given type if this store provides it. */
	default <T> Optional<T> getCapability(Class<T> capabilityType) {
		if (capabilityType.isInstance(this)) {
			return Optional.of(capabilityType.cast(this));
		}
		return Optional.empty();
	}
}
