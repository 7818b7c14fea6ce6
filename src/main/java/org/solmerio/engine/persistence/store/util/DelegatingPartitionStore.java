package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A partition of a store: all keys are stored with the partition prefix (the partition name and
 * {@value #SEPARATOR}), and scans see only the partition, with the prefix removed from the keys.
 */
public class DelegatingPartitionStore extends DelegatingStore {

	/** Separates the partition name from the keys. */
	public static final String SEPARATOR = "$%$";

	/** The key prefix of the partition. */
	private final byte[] prefix;

	/** The description of the partition, for messages. */
	private final String description;

	/** Constructor. */
	public DelegatingPartitionStore(IStore store, String partition) {
		super(store);
		this.prefix = buildStoragePathPrefix(partition);
		this.description = partition;
	}

	/** Constructor for a partition given by its key prefix. */
	protected DelegatingPartitionStore(IStore store, byte[] prefix) {
		super(store);
		this.prefix = prefix;
		this.description = HexFormat.of().formatHex(prefix);
	}

	/**
	 * Constructor for a partition given by a binary partition key (followed by {@value #SEPARATOR} in the keys) and
	 * described by the given text.
	 */
	public DelegatingPartitionStore(IStore store, byte[] partitionKey, String description) {
		super(store);
		this.prefix = ByteArrayUtils.concat(partitionKey, StringUtils.stringToBytes(SEPARATOR));
		this.description = description;
	}

	/** Returns the key prefix of the partition with the given name. */
	public static byte[] buildStoragePathPrefix(String partition) {
		return StringUtils.stringToBytes(partition + SEPARATOR);
	}

	/** Returns the key in the underlying store. */
	private byte[] outer(byte[] key) {
		return ByteArrayUtils.concat(prefix, key);
	}

	/** Returns the keys in the underlying store. */
	private List<byte[]> outer(List<byte[]> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(outer(key));
		}
		return result;
	}

	/** Returns a callback that removes the prefix from the keys. */
	private IKeyValueCallback inner(IKeyValueCallback callback) {
		return (key, value) -> callback.callback(ByteArrayUtils.removePrefix(prefix, key), value);
	}

	@Override
	public byte @Nullable [] get(byte[] key) throws StorageException {
		return store.get(outer(key));
	}

	@Override
	public List<byte @Nullable []> get(List<byte[]> keys) throws StorageException {
		return store.get(outer(keys));
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		store.put(outer(key), value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		store.put(keysValues.mapFirst(this::outer));
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		store.remove(outer(key));
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		store.remove(outer(keys));
	}

	@Override
	public void removeByPrefix(byte[] keyPrefix) throws StorageException {
		store.removeByPrefix(outer(keyPrefix));
	}

	@Override
	public void scan(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback) throws StorageException {
		store.scan(outer(beginKey), outerEnd(endKey), inner(callback));
	}

	@Override
	public void scan(byte[] keyPrefix, IKeyValueCallback callback) throws StorageException {
		store.scan(outer(keyPrefix), inner(callback));
	}

	@Override
	public void scanKeys(byte[] keyPrefix, IKeyValueCallback callback) throws StorageException {
		store.scanKeys(outer(keyPrefix), inner(callback));
	}

	@Override
	public void scanKeys(byte[] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		store.scanKeys(outer(beginKey), outerEnd(endKey), inner(callback));
	}

	/** Returns the lock of the given name in this partition. */
	@Override
	public Lock obtainLock(String name) {
		return store.obtainLock(HexFormat.of().formatHex(prefix) + ":" + name);
	}

	/** Returns the end key in the underlying store; an open end becomes the end of the partition. */
	private byte @Nullable [] outerEnd(byte @Nullable [] endKey) {
		if (endKey == null) {
			return StorageUtils.generatePrefixEndKey(prefix);
		}
		return outer(endKey);
	}

	@Override
	public String toString() {
		return "partition " + description + " of " + store;
	}
}
