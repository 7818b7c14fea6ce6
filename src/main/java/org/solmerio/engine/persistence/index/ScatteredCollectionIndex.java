package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index mapping keys to collections that are stored scattered over several entries (batches of a fixed size), so that
 * adding elements does not rewrite the whole collection. A batch is stored under the key, a 0 byte and its number.
 */
public class ScatteredCollectionIndex<T> implements IUtilityIndex {

	/** Length of the suffix (0 byte and batch number) appended to keys. */
	private static final int SUFFIX_LENGTH = 5;

	/** The store. */
	private final IStore store;

	/** The maximum number of elements per batch. */
	private final int batchSize;

	/** Constructor. */
	private ScatteredCollectionIndex(IStore store, int batchSize) {
		this.store = store;
		this.batchSize = batchSize;
	}

	/** Returns the index with Java-serialized elements on the store. */
	public static <T> ScatteredCollectionIndex<T> forSerializable(IStore store, int batchSize) {
		return new ScatteredCollectionIndex<>(store, batchSize);
	}

	/** Returns the key of the batch. */
	private static byte[] batchKey(byte[] key, int batch) {
		return ByteArrayUtils.concat(key, new byte[] { 0 }, ByteArrayUtils.intToByteArray(batch));
	}

	/** Returns the stored batches of the key. */
	private List<ArrayList<T>> getBatches(byte[] key) throws StorageException {
		byte[] prefix = ByteArrayUtils.concat(key, new byte[] { 0 });
		List<byte[]> values = new ArrayList<>();
		store.scan(prefix, (rawKey, value) -> {
			if (rawKey.length == key.length + SUFFIX_LENGTH) {
				values.add(value);
			}
		});
		return StorageUtils.deserializeValues(values);
	}

	/** Returns the elements of the key, if it has any. */
	public Optional<List<T>> get(byte[] key) throws StorageException {
		List<ArrayList<T>> batches = getBatches(key);
		if (batches.isEmpty()) {
			return Optional.empty();
		}
		List<T> elements = new ArrayList<>();
		batches.forEach(elements::addAll);
		return Optional.of(elements);
	}

	/** Adds the elements to those of the key. */
	public void addElements(byte[] key, Collection<T> elements) throws StorageException {
		List<ArrayList<T>> batches = getBatches(key);
		ArrayList<T> last = batches.isEmpty() ? new ArrayList<>() : batches.getLast();
		int batchNumber = Math.max(0, batches.size() - 1);
		PairList<byte[], byte[]> writes = new PairList<>();
		for (T element : elements) {
			if (last.size() >= batchSize) {
				writes.add(batchKey(key, batchNumber++), StorageUtils.serialize(last));
				last = new ArrayList<>();
			}
			last.add(element);
		}
		writes.add(batchKey(key, batchNumber), StorageUtils.serialize(last));
		store.put(writes);
	}

	/** Replaces the elements of the key. */
	public void put(byte[] key, Collection<T> elements) throws StorageException {
		remove(key);
		addElements(key, elements);
	}

	/** Removes the elements of the key. */
	public void remove(byte[] key) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(ByteArrayUtils.concat(key, new byte[] { 0 }), (rawKey, value) -> {
			if (rawKey.length == key.length + SUFFIX_LENGTH) {
				keys.add(rawKey);
			}
		});
		store.remove(keys);
	}

	/** Returns all keys that have elements. */
	public List<byte[]> listKeys() throws StorageException {
		Set<ByteArrayWrapper> keys = new LinkedHashSet<>();
		store.scanKeys(new byte[0],
				(rawKey, value) -> keys.add(new ByteArrayWrapper(Arrays.copyOf(rawKey, rawKey.length - SUFFIX_LENGTH))));
		List<byte[]> result = new ArrayList<>();
		keys.forEach(key -> result.add(key.getBytes()));
		return result;
	}

	/** Removes all elements of all keys. */
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}
}
