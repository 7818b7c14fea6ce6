package org.solmerio.engine.index.base;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class of indexes that store one serialized entry for each commit under a key that starts with the 8 bytes of
 * the commit's timestamp. It keeps track of the oldest and newest timestamp of all entries.
 */
public abstract class SimpleCommitAssociationIndexBase<T> extends IndexBase {

	/**
	 * Key of the newest timestamp. It starts with a byte above all timestamp bytes, so it lies outside every scan of
	 * timestamp keys.
	 */
	protected static final byte[] NEWEST_TIMESTAMP_KEY = { (byte) 0xff, 'n' };

	/** Key of the oldest timestamp (see {@link #NEWEST_TIMESTAMP_KEY}). */
	protected static final byte[] OLDEST_TIMESTAMP_KEY = { (byte) 0xff, 'o' };

	/** Constructor. */
	protected SimpleCommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Stores the given entry under the given key (which starts with the commit's timestamp). */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		store.put(key, StorageUtils.serialize(entry));
		long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(key, Long.BYTES));
		if (timestamp > getNewestTimestamp()) {
			store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		}
		byte[] oldest = store.get(OLDEST_TIMESTAMP_KEY);
		if (oldest == null || timestamp < ByteArrayUtils.byteArrayToLong(oldest)) {
			store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		}
	}

	/** Deserializes a stored entry; null stays null. */
	protected @Nullable T deserializeEntry(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the newest timestamp of all entries, 0 if there are none. */
	public long getNewestTimestamp() throws StorageException {
		return readTimestamp(NEWEST_TIMESTAMP_KEY);
	}

	/** Returns the oldest timestamp of all entries, 0 if there are none. */
	public long getOldestTimestamp() throws StorageException {
		return readTimestamp(OLDEST_TIMESTAMP_KEY);
	}

	/** Reads the timestamp stored under the given key, 0 if there is none. */
	private long readTimestamp(byte[] key) throws StorageException {
		byte[] value = store.get(key);
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToLong(value);
	}
}
