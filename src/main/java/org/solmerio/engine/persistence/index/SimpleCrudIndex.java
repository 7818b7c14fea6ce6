package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index storing values under keys, both converted by serializers. */
public class SimpleCrudIndex<K, V> extends IndexBase implements IUtilityIndex {

	/** The key of indexes with a single entry. */
	public enum ESingletonKey {
		/** The single key. */
		INSTANCE
	}

	/** The key serializer. */
	private final ISerializer<K, byte[]> keySerializer;

	/** The value serializer. */
	private final ISerializer<V, byte[]> valueSerializer;

	/** The store given to the constructor. */
	private final IStore wrappedStore;

	/** Constructor. */
	public SimpleCrudIndex(IStore store, ISerializer<K, byte[]> keySerializer, ISerializer<V, byte[]> valueSerializer) {
		super(store);
		this.wrappedStore = store;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	/** Returns the store the index works on (e.g. to obtain locks that span the index). */
	public IStore getWrappedStore() {
		return wrappedStore;
	}

	/** Returns an index holding a single value. */
	public static <V> SimpleCrudIndex<ESingletonKey, V> forSingleKey(IStore store,
			ISerializer<V, byte[]> valueSerializer) {
		return new SimpleCrudIndex<>(store, ISerializer.forEnumOrdinal(ESingletonKey.class), valueSerializer);
	}

	/** Returns the value of the key. */
	public Optional<V> get(K key) throws StorageException {
		byte[] value = store.get(keySerializer.serialize(key));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(valueSerializer.deserialize(value));
	}

	/** Returns the values of the keys in their order, {@code null} for missing ones. */
	public List<@Nullable V> get(Collection<K> keys) throws StorageException {
		List<@Nullable V> values = new ArrayList<>(keys.size());
		for (byte[] value : store.get(serializeKeys(keys))) {
			values.add(value == null ? null : valueSerializer.deserialize(value));
		}
		return values;
	}

	/** Returns the values of the keys that have one, by key. */
	public Map<K, V> getValuesByKeys(Collection<K> keys) throws StorageException {
		List<K> keyList = new ArrayList<>(keys);
		List<@Nullable V> values = get(keyList);
		Map<K, V> result = new HashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			V value = values.get(i);
			if (value != null) {
				result.put(keyList.get(i), value);
			}
		}
		return result;
	}

	/** Whether the key has a value. */
	public boolean has(K key) throws StorageException {
		return store.get(keySerializer.serialize(key)) != null;
	}

	/** Returns all entries. */
	public PairList<K, V> getEntries() throws StorageException {
		PairList<byte[], byte[]> raw = store.getEntriesStartingWith(new byte[0]);
		PairList<K, V> entries = new PairList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			entries.add(keySerializer.deserialize(raw.getFirst(i)), valueSerializer.deserialize(raw.getSecond(i)));
		}
		return entries;
	}

	/** Returns all keys. */
	public List<K> getKeys() throws StorageException {
		return getEntries().getFirstList();
	}

	/** Stores the value under the key. */
	public void put(K key, V value) throws StorageException {
		store.put(keySerializer.serialize(key), valueSerializer.serialize(value));
	}

	/** Stores all entries. */
	public void put(PairList<K, V> entries) throws StorageException {
		PairList<byte[], byte[]> raw = new PairList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			raw.add(keySerializer.serialize(entries.getFirst(i)), valueSerializer.serialize(entries.getSecond(i)));
		}
		store.put(raw);
	}

	/** Stores all entries. */
	public void put(Map<K, V> entries) throws StorageException {
		put(new PairList<>(entries));
	}

	/** Removes the value of the key. */
	public void remove(K key) throws StorageException {
		store.remove(keySerializer.serialize(key));
	}

	/** Removes the values of the keys. */
	public void remove(Collection<K> keys) throws StorageException {
		store.remove(serializeKeys(keys));
	}

	/** Removes all entries. */
	public void clear() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/**
	 * Replaces the value of the key by the result of the function applied to key and current value (or {@code null});
	 * a {@code null} result removes the value. Runs under a lock, so concurrent computations do not interfere.
	 */
	public void compute(K key, BiFunction<K, @Nullable V, @Nullable V> function) throws StorageException {
		runLocked("compute", () -> {
			V value = function.apply(key, get(key).orElse(null));
			if (value == null) {
				remove(key);
			} else {
				put(key, value);
			}
		});
	}

	/** Serializes the keys. */
	private List<byte[]> serializeKeys(Collection<K> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (K key : keys) {
			rawKeys.add(keySerializer.serialize(key));
		}
		return rawKeys;
	}
}
