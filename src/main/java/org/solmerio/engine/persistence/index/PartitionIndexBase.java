package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Index whose keys are partition and uniform path, separated by {@value #PARTITION_SEPARATOR}. The known partitions
 * are kept under the key {@value #PARTITION_LIST_KEY}.
 */
public abstract class PartitionIndexBase extends IndexBase {

	/** Separates partition and uniform path in keys. */
	public static final String PARTITION_SEPARATOR = "##";

	/** Key of the set of known partitions. */
	public static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/** Constructor. */
	protected PartitionIndexBase(IStore store, boolean allowRangeQueries) {
		super(store, allowRangeQueries);
	}

	/** Returns the key of the path in the partition. */
	protected static String makeKey(String partition, String uniformPath) {
		return makePartitionKeyPrefix(partition) + uniformPath;
	}

	/** Returns the keys of the paths in the partition. */
	protected static List<String> makeKeys(String partition, List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String path : uniformPaths) {
			keys.add(makeKey(partition, path));
		}
		return keys;
	}

	/** Returns the prefix of all keys of the partition. */
	protected static String makePartitionKeyPrefix(String partition) {
		return partition + PARTITION_SEPARATOR;
	}

	/** Returns partition and path of a key. */
	protected static PartitionAndPath splitKey(String key) {
		int index = key.indexOf(PARTITION_SEPARATOR);
		return new PartitionAndPath(key.substring(0, index), key.substring(index + PARTITION_SEPARATOR.length()));
	}

	/** Returns the keys of the partitions and paths. */
	protected static List<String> getRawKeys(List<PartitionAndPath> partitionAndPaths) {
		List<String> keys = new ArrayList<>(partitionAndPaths.size());
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			keys.add(makeKey(partitionAndPath.getPartition(), partitionAndPath.getUniformPath()));
		}
		return keys;
	}

	/** Returns partition and path of each key (ignoring the partition list key). */
	public static List<PartitionAndPath> getPartitionAndPaths(List<String> keys) {
		List<PartitionAndPath> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			if (!key.equals(PARTITION_LIST_KEY)) {
				result.add(splitKey(key));
			}
		}
		return result;
	}

	/** Returns the uniform path of each key (ignoring the partition list key). */
	public static List<String> getUniformPaths(List<String> keys) {
		List<String> result = new ArrayList<>(keys.size());
		for (PartitionAndPath partitionAndPath : getPartitionAndPaths(keys)) {
			result.add(partitionAndPath.getUniformPath());
		}
		return result;
	}

	/** Returns the uniform paths of the keys by partition. */
	public static ListMap<String, String> splitKeys(List<String> keys) {
		ListMap<String, String> result = new ListMap<>();
		for (PartitionAndPath partitionAndPath : getPartitionAndPaths(keys)) {
			result.add(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
		}
		return result;
	}

	/** Returns the known partitions. */
	public List<String> getPartitions() throws StorageException {
		HashSet<String> partitions = StorageUtils.deserialize(store.getWithString(PARTITION_LIST_KEY));
		if (partitions == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(partitions);
	}

	/** Adds the partition to the known ones. */
	public void addPartition(String partition) throws StorageException {
		addPartitions(Set.of(partition));
	}

	/** Adds the partitions to the known ones. */
	public void addPartitions(Set<String> partitions) throws StorageException {
		runLocked(PARTITION_LIST_KEY, () -> {
			HashSet<String> known = new HashSet<>(getPartitions());
			if (known.addAll(partitions)) {
				store.putWithString(PARTITION_LIST_KEY, StorageUtils.serialize(known));
			}
		});
	}

	/** Returns the known partitions among the filter, or all known ones if the filter is {@code null} or empty. */
	protected Collection<String> getPartitionsToConsider(@Nullable Collection<String> partitionFilter)
			throws StorageException {
		List<String> partitions = getPartitions();
		if (partitionFilter != null && !partitionFilter.isEmpty()) {
			partitions.retainAll(partitionFilter);
		}
		return partitions;
	}

	/** Removes the values of the partitions and paths. */
	public void removeValues(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		store.removeWithStrings(getRawKeys(new ArrayList<>(partitionAndPaths)));
	}
}
