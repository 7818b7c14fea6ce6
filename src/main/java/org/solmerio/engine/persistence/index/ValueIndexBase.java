package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index mapping string keys to values; subclasses define how values are serialized. */
public abstract class ValueIndexBase<T> extends IndexBase {

	/** Constructor. */
	protected ValueIndexBase(IStore store) {
		super(store);
	}

	/** Constructor. */
	protected ValueIndexBase(IStore store, boolean allowRangeQueries) {
		super(store, allowRangeQueries);
	}

	/** Serializes a value. */
	protected abstract byte[] serializeValue(T value) throws StorageException;

	/** Deserializes a value. */
	protected abstract T deserializeValue(byte[] value) throws StorageException;

	/** Deserializes a value that may be {@code null}. */
	private @Nullable T deserializeNullable(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return deserializeValue(value);
	}

	/** Writes the entries; all writes go through here. */
	protected void writeEntries(PairList<byte[], byte[]> entries) throws StorageException {
		store.put(entries);
	}

	/** Removes the keys; all removals go through here. */
	protected void removeKeys(List<byte[]> keys) throws StorageException {
		store.remove(keys);
	}

	/** Returns the value of the key, or {@code null}. */
	public @Nullable T getValue(String key) throws StorageException {
		return deserializeNullable(store.getWithString(key));
	}

	/**
	 * Returns the value of the key.
	 *
	 * @throws StorageException
	 *             if the value should exist but does not.
	 */
	public @Nullable T getValue(String key, boolean shouldExist) throws StorageException {
		T value = getValue(key);
		if (value == null && shouldExist) {
			throw new StorageException("Expected a value for key " + key + ", but found none");
		}
		return value;
	}

	/** Returns the values of the keys in their order, {@code null} for missing ones. */
	public List<@Nullable T> getValues(List<String> keys) throws StorageException {
		List<@Nullable T> values = new ArrayList<>(keys.size());
		for (byte[] value : store.getWithStrings(keys)) {
			values.add(deserializeNullable(value));
		}
		return values;
	}

	/**
	 * Returns the values of the keys in their order.
	 *
	 * @throws StorageException
	 *             if values should exist but one does not.
	 */
	public List<@Nullable T> getValues(List<String> keys, boolean shouldExist) throws StorageException {
		List<@Nullable T> values = getValues(keys);
		if (shouldExist && values.contains(null)) {
			throw new StorageException("Expected values for all keys, but key " + keys.get(values.indexOf(null))
					+ " has none");
		}
		return values;
	}

	/** Returns the values of the keys that have one, by key. */
	public Map<String, T> getValuesByKeys(Collection<String> keys) throws StorageException {
		List<String> keyList = new ArrayList<>(keys);
		List<@Nullable T> values = getValues(keyList);
		Map<String, T> result = new HashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			T value = values.get(i);
			if (value != null) {
				result.put(keyList.get(i), value);
			}
		}
		return result;
	}

	/** Returns the keys that have a value. */
	public List<String> getContainedKeys(List<String> keys) throws StorageException {
		return new ArrayList<>(getValuesByKeys(keys).keySet());
	}

	/** Stores the value under the key. */
	public void setValue(String key, T value) throws StorageException {
		writeEntries(PairList.from(StringUtils.stringToBytes(key), serializeValue(value)));
	}

	/** Stores all values under their keys. */
	public void setValues(PairList<String, T> keysAndValues) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(keysAndValues.size());
		for (int i = 0; i < keysAndValues.size(); i++) {
			entries.add(StringUtils.stringToBytes(keysAndValues.getFirst(i)), serializeValue(keysAndValues.getSecond(i)));
		}
		writeEntries(entries);
	}

	/** Removes the value of the key. */
	public void removeValue(String key) throws StorageException {
		removeKeys(List.of(StringUtils.stringToBytes(key)));
	}

	/** Removes the values of the keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (String key : keys) {
			rawKeys.add(StringUtils.stringToBytes(key));
		}
		removeKeys(rawKeys);
	}

	/** Removes the values of all keys the predicate accepts. */
	public void removeValuesMatching(Predicate<String> keyPredicate) throws StorageException {
		List<String> keys = new ArrayList<>(getAllKeys());
		keys.removeIf(keyPredicate.negate());
		removeValues(keys);
	}

	/** Returns all entries. */
	public PairList<String, T> getAllEntries() throws StorageException {
		return getEntriesStartingWith("");
	}

	/** Returns all keys. */
	public List<String> getAllKeys() throws StorageException {
		return getKeysStartingWith("");
	}

	/** Returns the entries whose keys start with the prefix. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<byte[], byte[]> raw = store.getEntriesStartingWith(prefix);
		PairList<String, T> entries = new PairList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			entries.add(StringUtils.bytesToString(raw.getFirst(i)), deserializeValue(raw.getSecond(i)));
		}
		return entries;
	}

	/** Returns the entries whose keys start with one of the prefixes. */
	public PairList<String, T> getEntriesStartingWith(List<String> prefixes) throws StorageException {
		PairList<String, T> entries = new PairList<>();
		for (String prefix : prefixes) {
			entries.addAll(getEntriesStartingWith(prefix));
		}
		return entries;
	}

	/** Returns the keys starting with the prefix. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (byte[] key : StorageUtils.listKeysStartingWith(prefix, store)) {
			keys.add(StringUtils.bytesToString(key));
		}
		return keys;
	}

	/** Removes all entries. */
	public void removeAllEntries() throws StorageException {
		removeEntriesStartingWith(List.of(""));
	}

	/** Removes the entries whose keys start with one of the prefixes. */
	public void removeEntriesStartingWith(List<String> prefixes) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (String prefix : prefixes) {
			keys.addAll(StorageUtils.listKeysStartingWith(prefix, store));
		}
		removeKeys(keys);
	}
}
