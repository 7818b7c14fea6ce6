package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * Store that keeps equal values only once. Each key maps (partition "r") to a reference, which is the hash of the
 * value followed by its first bytes; the reference maps to the value (partition "v") and to the number of keys using
 * it (partition "u"). A value is removed when no key uses it anymore.
 */
public class ValueDeduplicatingStore extends DelegatingStore {

	/** The hash function of the references. */
	private static final HashFunction HASHER = Hashing.murmur3_128();

	/** Number of bytes of the hash in a reference. */
	private static final int HASH_LENGTH = HASHER.bits() / 8;

	/** Number of value bytes following the hash in a reference. */
	private static final int TRAILER_LENGTH = 4;

	/** Maps keys to references. */
	private final IStore references;

	/** Maps references to usage counts. */
	private final IStore usageCounts;

	/** Maps references to values. */
	private final IStore values;

	/** Constructor. */
	public ValueDeduplicatingStore(IStore store) {
		super(store);
		references = new DelegatingPartitionStore(store, "r");
		usageCounts = new DelegatingPartitionStore(store, "u");
		values = new DelegatingPartitionStore(store, "v");
	}

	/** Computes the reference of the value. */
	private static byte[] reference(byte[] value) {
		byte[] result = new byte[HASH_LENGTH + TRAILER_LENGTH];
		HASHER.hashBytes(value).writeBytesTo(result, 0, HASH_LENGTH);
		System.arraycopy(value, 0, result, HASH_LENGTH, Math.min(TRAILER_LENGTH, value.length));
		return result;
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		byte[] reference = references.get(key);
		if (reference == null) {
			return null;
		}
		return values.get(reference);
	}

	@Override
	public List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
		List<byte @Nullable []> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(get(key));
		}
		return result;
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		byte[] reference = reference(value);
		Lock lock = obtainLock("value-deduplication");
		lock.lock();
		try {
			byte[] oldReference = references.get(key);
			if (oldReference != null && Arrays.equals(oldReference, reference)) {
				return;
			}
			if (oldReference != null) {
				release(oldReference);
			}
			references.put(key, reference);
			byte[] count = usageCounts.get(reference);
			if (count == null) {
				values.put(reference, value);
				usageCounts.put(reference, ByteArrayUtils.intToByteArray(1));
			} else {
				usageCounts.put(reference, ByteArrayUtils.intToByteArray(ByteArrayUtils.byteArrayToInt(count) + 1));
			}
		} finally {
			lock.unlock();
		}
	}

	/** Puts each entry on its own, so that every value is deduplicated. */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		Lock lock = obtainLock("value-deduplication");
		lock.lock();
		try {
			byte[] reference = references.get(key);
			if (reference != null) {
				references.remove(key);
				release(reference);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		references.scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/** Decrements the usage count of the reference, removing the value if it is not used anymore. */
	private void release(byte[] reference) throws StorageException {
		byte[] count = usageCounts.get(reference);
		int newCount = count == null ? 0 : ByteArrayUtils.byteArrayToInt(count) - 1;
		if (newCount <= 0) {
			usageCounts.remove(reference);
			values.remove(reference);
		} else {
			usageCounts.put(reference, ByteArrayUtils.intToByteArray(newCount));
		}
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		List<byte[]> keyReferences = new ArrayList<>();
		references.scan(beginKey, endKey, (key, reference) -> {
			keys.add(key);
			keyReferences.add(reference);
		});
		List<byte[]> resolved = values.get(keyReferences);
		for (int i = 0; i < keys.size(); i++) {
			callback.callback(keys.get(i), resolved.get(i));
		}
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, StorageUtils.generatePrefixEndKey(prefix), callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		references.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		references.scanKeys(beginKey, endKey, callback);
	}
}
