package org.solmerio.engine.persistence.index;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.IndexDelta;

/**
 * Value index (Java-serialized values in the partition "values") that records the time of its last change (partition
 * "last-change-timestamp").
 */
public abstract class ChangeTrackingValueIndexBase<T> extends SerializationBasedValueIndexBase<T>
		implements IChangeTrackingIndex, IDeltaTranslatingIndex<IndexDelta<String>> {

	/** The partition holding the values. */
	private static final String VALUES_PARTITION = "values";

	/** Prefix of the store keys of the partition {@value #VALUES_PARTITION}. */
	private static final String VALUES_KEY_PREFIX = VALUES_PARTITION + DelegatingPartitionStore.SEPARATOR;

	/** Key of the last change timestamp. */
	private static final byte[] LAST_CHANGE_KEY = ByteArrayUtils.intToByteArray(0);

	/** The partition holding the last change timestamp. */
	private final IStore timestampStore;

	/** Constructor. */
	protected ChangeTrackingValueIndexBase(IStore store) {
		super(new DelegatingPartitionStore(store, VALUES_PARTITION));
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
		if (!keys.isEmpty()) {
			recordChange();
		}
	}

	/** Records the current time as the time of the last change. */
	private void recordChange() throws StorageException {
		timestampStore.put(LAST_CHANGE_KEY, ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(timestampStore.get(LAST_CHANGE_KEY));
	}

	/** Translates the changed store keys into the changed keys of the values; the time partition is left out. */
	@Override
	public IndexDelta<String> resolveDelta(KeyDelta storeDelta) {
		return new IndexDelta<>(valueKeys(storeDelta.getAddedOrChangedKeysAsStrings()),
				valueKeys(storeDelta.getDeletedKeysAsStrings()));
	}

	/** Returns the keys of the values among the given store keys, without the partition prefix. */
	private static List<String> valueKeys(List<String> storeKeys) {
		return storeKeys.stream().filter(key -> key.startsWith(VALUES_KEY_PREFIX))
				.map(key -> key.substring(VALUES_KEY_PREFIX.length())).toList();
	}
}
