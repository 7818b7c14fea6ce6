package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Index storing Java-serialized values per partition and uniform path. */
public abstract class PartitionedIndexBase<T> extends PartitionIndexBase {

	/** Constructor. */
	protected PartitionedIndexBase(IStore store) {
		super(store);
	}

	/** Constructor. */
	protected PartitionedIndexBase(IStore store, boolean allowRangeQueries) {
		super(store, allowRangeQueries);
	}

	/** Returns the value of the path in the partition, or {@code null}. */
	public @Nullable T getValue(String partition, String uniformPath) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeKey(partition, uniformPath)));
	}

	/** Returns the value of the path in the partition, or {@code null}. */
	public @Nullable T getValue(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath.toString());
	}

	/** Returns the values of the paths in the partition, in their order. */
	public List<@Nullable T> getValues(String partition, List<String> uniformPaths) throws StorageException {
		return readValues(makeKeys(partition, uniformPaths));
	}

	/** Returns the values of the partitions and paths, in their order. */
	public List<@Nullable T> getValues(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		return readValues(getRawKeys(partitionAndPaths));
	}

	/** Reads the values of the keys. */
	private List<@Nullable T> readValues(List<String> keys) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Returns the values of the uniform paths in the partition, in their order. */
	public List<@Nullable T> getValuesForUniformPaths(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return getValues(partition, toStrings(uniformPaths));
	}

	/** Returns the values of the uniform paths in each of the partitions, by partition and path. */
	public Map<String, Map<String, @Nullable T>> getValuesForUniformPaths(List<String> partitions,
			List<UniformPath> uniformPaths) throws StorageException {
		return getValues(partitions, toStrings(uniformPaths));
	}

	/** Returns the values of the paths in each of the partitions, by partition and path. */
	public Map<String, Map<String, @Nullable T>> getValues(List<String> partitions, List<String> paths)
			throws StorageException {
		Map<String, Map<String, @Nullable T>> result = new HashMap<>();
		for (String partition : partitions) {
			List<@Nullable T> values = getValues(partition, paths);
			Map<String, @Nullable T> byPath = new HashMap<>();
			for (int i = 0; i < paths.size(); i++) {
				byPath.put(paths.get(i), values.get(i));
			}
			result.put(partition, byPath);
		}
		return result;
	}

	/** Stores the values of the paths in the partition. */
	public void setValues(String partition, PairList<String, T> uniformPathsAndValues) throws StorageException {
		addPartition(partition);
		PairList<String, byte[]> entries = new PairList<>(uniformPathsAndValues.size());
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			entries.add(makeKey(partition, uniformPathsAndValues.getFirst(i)),
					StorageUtils.serialize(uniformPathsAndValues.getSecond(i)));
		}
		store.putWithStrings(entries);
	}

	/** Stores the values by partition and path. */
	public void setValues(Map<String, Map<String, T>> valuesByPartitionAndPath) throws StorageException {
		for (Map.Entry<String, Map<String, T>> partition : valuesByPartitionAndPath.entrySet()) {
			setValues(partition.getKey(), new PairList<>(partition.getValue()));
		}
	}

	/** Stores the values of the uniform paths in the partition. */
	public void setValuesForUniformPaths(String partition, PairList<UniformPath, T> uniformPathsAndValues)
			throws StorageException {
		setValues(partition, uniformPathsAndValues.mapFirst(UniformPath::toString));
	}

	/** Removes the values of the paths in the partition. */
	public void removeValues(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Removes all values of the partitions. */
	public void removeValues(List<String> partitions) throws StorageException {
		for (String partition : partitions) {
			store.removeByPrefix(makePartitionKeyPrefix(partition));
		}
	}

	/** Removes the values of the paths in all partitions. */
	public void removeEntriesFromAllPartitions(List<String> uniformPaths) throws StorageException {
		for (String partition : getPartitions()) {
			removeValues(partition, uniformPaths);
		}
	}

	/** Returns all paths and values of the partition. */
	public PairList<String, T> getUniformPathsAndEntries(String partition) throws StorageException {
		String prefix = makePartitionKeyPrefix(partition);
		PairList<byte[], byte[]> raw = store.getEntriesStartingWith(prefix);
		PairList<String, T> result = new PairList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			result.add(StringUtils.bytesToString(raw.getFirst(i)).substring(prefix.length()),
					StorageUtils.deserialize(raw.getSecond(i)));
		}
		return result;
	}

	/** Returns all values of the partition by uniform path. */
	public Map<UniformPath, T> getValuesByUniformPath(String partition) throws StorageException {
		PairList<String, T> entries = getUniformPathsAndEntries(partition);
		Map<UniformPath, T> result = new HashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			result.put(UniformPathCompatibilityUtil.convert(entries.getFirst(i)), entries.getSecond(i));
		}
		return result;
	}

	/** Returns all entries of all partitions, by partition and path. */
	public PairList<PartitionAndPath, T> getAllEntries() throws StorageException {
		PairList<PartitionAndPath, T> result = new PairList<>();
		for (String partition : getPartitions()) {
			PairList<String, T> entries = getUniformPathsAndEntries(partition);
			for (int i = 0; i < entries.size(); i++) {
				result.add(new PartitionAndPath(partition, entries.getFirst(i)), entries.getSecond(i));
			}
		}
		return result;
	}

	/** Converts uniform paths to strings. */
	private static List<String> toStrings(List<UniformPath> uniformPaths) {
		List<String> paths = new ArrayList<>(uniformPaths.size());
		for (UniformPath path : uniformPaths) {
			paths.add(path.toString());
		}
		return paths;
	}
}
