package org.solmerio.engine.index.run.worker;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An {@link IStore} which records all performed modifications (keys and value hashes). I.e. can be used to obtain a
 * {@link KeyDelta} to the unmodified delegate store which can be merged with {@link KeyDelta#mergeDeltas} into the
 * output index delta.
 */
public class RecordingStore extends DelegatingStore {

	/** The hasher to use for values. */
	private static final HashFunction HASHER = Hashing.goodFastHash(128);

	/** A special null hash code, different from any hash code for any value. */
	private static final HashCode NULL = HashCode.fromInt(-1);

	/**
	 * Maps modified keys to their initial value hash, before the first modification (that is not identical to the
	 * initial value). If a put is an exact repeated put of initial value, then the key is removed from this map. See
	 * {@link #recordPut(byte[], byte[], byte[])} for details.
	 */
	private final Map<StorageKey, HashCode> modifiedKeysToInitialValueHash;

	/**
	 * Keys which are removed from the underlying store. See {@link #recordRemove(byte[], byte[])} for details.
	 */
	private final Set<StorageKey> removedKeys;

	/** C'tor. */
	public RecordingStore(IStore delegate) {
		super(delegate);
		this.modifiedKeysToInitialValueHash = new HashMap<>();
		this.removedKeys = new HashSet<>();
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// The old value lets identical rewrites be skipped and gives recordPut the initial value
		// to hash.
		byte[] oldValue = store.get(key);
		if (oldValue != null && Arrays.equals(oldValue, value)) {
			// only a real modification....
			return;
		}

		recordPut(key, value, oldValue);

		store.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		List<byte[]> keys = keysValues.extractFirstList();
		// Old values are matched to keys by index, so the batch get must return them in key order
		// with null for missing keys.
		List<byte[]> oldValues = store.get(keys);

		PairList<byte[], byte[]> reduced = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] oldValue = oldValues.get(i);
			byte[] value = keysValues.getSecond(i);

			if (oldValue != null && Arrays.equals(oldValue, value)) {
				// only a real modification....
				continue;
			}

			byte[] key = keysValues.getFirst(i);
			reduced.add(key, value);

			recordPut(key, value, oldValue);
		}

		// Only keys whose value really changes are written; if every value in the batch is
		// unchanged, no store call is made.
		if (!reduced.isEmpty()) {
			store.put(reduced);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		// Removing an absent key is neither recorded nor forwarded.
		byte[] value = store.get(key);
		if (value == null) {
			// only a real deletion....
			return;
		}

		recordRemove(key, value);

		store.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		List<byte[]> oldValues = store.get(keys);

		List<byte[]> reducedKeys = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = oldValues.get(i);
			if (value == null) {
				// only a real deletion....
				continue;
			}

			byte[] key = keys.get(i);
			recordRemove(key, value);

			reducedKeys.add(key);

		}

		if (!reducedKeys.isEmpty()) {
			store.remove(reducedKeys);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This needs to record each prefix entry and does so within a scan.
	 */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		// Entries are recorded before the delegate deletes them; the other order would leave
		// nothing to scan.
		store.scan(prefix, this::recordRemove);
		super.removeByPrefix(prefix);
	}

	/** Obtains the delta recorded. */
	public KeyDelta obtainDelta() {
		// add all keys in modifiedKeysToInitialValueHash, except the removed keys
		Set<StorageKey> addedOrChanged = CollectionUtils.differenceSet(modifiedKeysToInitialValueHash.keySet(),
				removedKeys);
		return new KeyDelta(addedOrChanged, removedKeys);
	}

	/** Records a put. */
	private synchronized void recordPut(byte[] key, byte[] value, byte[] oldValue) {
		StorageKey storageKey = new StorageKey(key);
		// A put after a remove makes the key live again.
		removedKeys.remove(storageKey);

		HashCode valueHash = HASHER.hashBytes(value);
		// Writing back the value held before the first change cancels the modification. For
		// example, A then B records hash(A); putting A again drops the entry, so the key leaves
		// the delta.
		if (valueHash.equals(modifiedKeysToInitialValueHash.get(storageKey))) {
			modifiedKeysToInitialValueHash.remove(storageKey);
		} else if (oldValue == null) {
			// A key absent at first is marked NULL. NULL is a 32-bit code and value hashes are
			// 128-bit, so they never compare equal and the key stays in the delta. putIfAbsent
			// keeps an earlier initial hash.
			modifiedKeysToInitialValueHash.putIfAbsent(storageKey, NULL);
		} else {
			// Only the first change stores the initial hash; later puts keep it.
			modifiedKeysToInitialValueHash.computeIfAbsent(storageKey, x -> HASHER.hashBytes(oldValue));
		}
	}

	/* synchronized: Necessary in case this is called from a scan in the underlying store */
	private synchronized void recordRemove(byte[] key, byte[] oldValue) {
		StorageKey storageKey = new StorageKey(key);
		removedKeys.add(storageKey);
		// An earlier initial hash is kept, so a later put that restores the initial value still
		// cancels out.
		modifiedKeysToInitialValueHash.computeIfAbsent(storageKey, x -> HASHER.hashBytes(oldValue));
	}
}
