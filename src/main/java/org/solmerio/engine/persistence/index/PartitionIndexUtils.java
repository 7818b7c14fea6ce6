package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keeps the list of partitions of an index with abbreviated keys: the set of partitions is stored under the
 * abbreviation of {@value PartitionIndexBase#PARTITION_LIST_KEY}.
 */
public final class PartitionIndexUtils {

	private PartitionIndexUtils() {
		// static utility
	}

	/** Returns the key of the partition list. */
	private static byte[] partitionListKey(ConvenientStore store) throws StorageException {
		return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(PartitionIndexBase.PARTITION_LIST_KEY));
	}

	/** Returns the stored partitions. */
	public static List<String> getStoredPartitions(ConvenientStore store) throws StorageException {
		HashSet<String> partitions = StorageUtils.deserialize(store.get(partitionListKey(store)));
		if (partitions == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(partitions);
	}

	/** Adds the partitions to the stored ones. */
	public static void addStoredPartitions(ConvenientStore store, Set<String> partitions) throws StorageException {
		byte[] key = partitionListKey(store);
		store.performWithLock(() -> {
			HashSet<String> stored = new HashSet<>(getStoredPartitions(store));
			if (stored.addAll(partitions)) {
				store.put(key, StorageUtils.serialize(stored));
			}
		});
	}
}
