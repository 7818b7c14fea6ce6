package org.solmerio.engine.persistence.index;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Value index (Java-serialized values in the partition "values") that records the time of its last change (partition
 * "last-change-timestamp").
 */
public abstract class ChangeTrackingValueIndexBase<T> extends SerializationBasedValueIndexBase<T>
		implements IChangeTrackingIndex {

	/** Key of the last change timestamp. */
	private static final byte[] LAST_CHANGE_KEY = ByteArrayUtils.intToByteArray(0);

	/** The partition holding the last change timestamp. */
	private final IStore timestampStore;

	/** Constructor. */
	protected ChangeTrackingValueIndexBase(IStore store) {
		super(new DelegatingPartitionStore(store, "values"));
		timestampStore = new DelegatingPartitionStore(store, "last-change-timestamp");
	}

	@Override
	protected void writeEntries(PairList<byte[], byte[]> entries) throws StorageException {
		super.writeEntries(entries);
		if (!entries.isEmpty()) {
			recordChange();
		}
	}

	@Override
	protected void removeKeys(List<byte[]> keys) throws StorageException {
		super.removeKeys(keys);
		recordChange();
	}

	/** Records the current time as the time of the last change. */
	private void recordChange() throws StorageException {
		timestampStore.put(LAST_CHANGE_KEY, ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(timestampStore.get(LAST_CHANGE_KEY));
	}
}
