package org.solmerio.engine.index.core;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Contains all deltas for all indices. The {@link KeyDelta}s are identified by
 * a global ID.
 */
@Index(name = DeltaIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class DeltaIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "delta";

	/** Creates an IndexBase for the given store. */
	public DeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the deltas with the given IDs.
	 *
	 * @param deltaIds
	 *            The deltas that should be retrieved.
	 * @return The deltas.
	 */
	public List<KeyDelta> getDeltasForIds(List<Long> deltaIds) throws StorageException {
		// IDs are encoded with the same longToByteArray as in putDeltas, so lookups hit the keys
		// written there.
		List<byte[]> values = store.get(CollectionUtils.map(deltaIds, ByteArrayUtils::longToByteArray));
		// mapWithException lets a StorageException thrown while deserializing any value propagate
		// to the caller.
		return CollectionUtils.mapWithException(values, value -> StorageUtils.deserialize(value));
	}

	/** Writes the given {@link KeyDelta}s to the index. */
	public void putDeltas(PairList<Long, KeyDelta> deltasToWrite) throws StorageException {
		// Pairs are collected first and then written in a single store.put batch.
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < deltasToWrite.size(); i++) {
			keysValues.add(ByteArrayUtils.longToByteArray(deltasToWrite.getFirst(i)),
					StorageUtils.serialize(deltasToWrite.getSecond(i)));
		}
		store.put(keysValues);
	}

	/** Removes the given {@link KeyDelta}s from the index. */
	public void removeDeltas(List<Long> deltaIdsToRemove) throws StorageException {
		// IDs must use the same encoding as putDeltas, or the keys would not match.
		store.remove(CollectionUtils.map(deltaIdsToRemove, ByteArrayUtils::longToByteArray));
	}
}
