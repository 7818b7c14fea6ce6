package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Index storing a set of keys (without values). */
public class KeysOnlyIndex<T> extends IndexBase implements IUtilityIndex {

	/** Value stored for every key. */
	private static final byte[] NO_VALUE = new byte[0];

	/** The key serializer. */
	private final ISerializer<T, byte[]> keySerializer;

	/** Constructor for string keys. */
	@SuppressWarnings("unchecked")
	public KeysOnlyIndex(IStore store) {
		this(store, (ISerializer<T, byte[]>) ISerializer.forString());
	}

	/** Constructor. */
	public KeysOnlyIndex(IStore store, ISerializer<T, byte[]> keySerializer) {
		super(store);
		this.keySerializer = keySerializer;
	}

	/** Returns the index of string keys on the store. */
	public static KeysOnlyIndex<String> forString(IStore store) {
		return new KeysOnlyIndex<>(store, ISerializer.forString());
	}

	/** Returns the index of keys serialized by the serializer on the store. */
	public static <T> KeysOnlyIndex<T> of(IStore store, ISerializer<T, byte[]> keySerializer) {
		return new KeysOnlyIndex<>(store, keySerializer);
	}

	/** Stores the key. */
	public void storeKey(T key) throws StorageException {
		store.put(keySerializer.serialize(key), NO_VALUE);
	}

	/** Stores the keys. */
	public void storeKeys(Collection<? extends T> keys) throws StorageException {
		for (T key : keys) {
			storeKey(key);
		}
	}

	/** Whether the key is stored. */
	public boolean hasKey(T key) throws StorageException {
		return store.get(keySerializer.serialize(key)) != null;
	}

	/** Removes the key. */
	public void removeKey(T key) throws StorageException {
		store.remove(keySerializer.serialize(key));
	}

	/** Removes the keys. */
	public void removeKeys(Collection<? extends T> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (T key : keys) {
			rawKeys.add(keySerializer.serialize(key));
		}
		store.remove(rawKeys);
	}

	/** Returns all keys. */
	public List<T> listKeys() throws StorageException {
		return deserialize(StorageUtils.listKeys(store));
	}

	/** Returns the keys whose serialized form starts with the string prefix. */
	public Stream<T> streamKeysStartingWith(String prefix) throws StorageException {
		return deserialize(StorageUtils.listKeysStartingWith(prefix, store)).stream();
	}

	/** Removes all keys. */
	public void clear() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}

	/** Deserializes the keys. */
	private List<T> deserialize(List<byte[]> rawKeys) throws StorageException {
		List<T> keys = new ArrayList<>(rawKeys.size());
		for (byte[] key : rawKeys) {
			keys.add(keySerializer.deserialize(key));
		}
		return keys;
	}
}
