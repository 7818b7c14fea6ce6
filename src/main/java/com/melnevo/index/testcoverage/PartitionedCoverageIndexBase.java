package com.melnevo.index.testcoverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of indexes storing coverage per coverage partition and file (key {@code partition##path}).
 *
 * @param <T>
 *            the type of the coverage of a file
 */
public abstract class PartitionedCoverageIndexBase<T extends Serializable> extends PartitionIndexBase {

	/** Constructor. */
	protected PartitionedCoverageIndexBase(IStore store) {
		super(store);
	}

	/** Returns the coverage of the files in the partition, in the order of the paths ({@code null} if none). */
	public List<@Nullable T> getCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/** Returns the coverage of the partitions and paths that have coverage. */
	public Map<PartitionAndPath, T> getCoverageInfos(List<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		List<@Nullable T> values = StorageUtils.deserializeValues(store.getWithStrings(getRawKeys(partitionAndPaths)));
		Map<PartitionAndPath, T> result = new HashMap<>();
		for (int i = 0; i < partitionAndPaths.size(); i++) {
			T value = values.get(i);
			if (value != null) {
				result.put(partitionAndPaths.get(i), value);
			}
		}
		return result;
	}

	/** Returns the coverage of the paths per partition (partitions and paths without coverage are missing). */
	public Map<String, Map<String, T>> getCoverageInfos(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		Map<String, Map<String, T>> result = new HashMap<>();
		for (String partition : partitions) {
			List<@Nullable T> values = getCoverageInfos(partition, uniformPaths);
			for (int i = 0; i < uniformPaths.size(); i++) {
				T value = values.get(i);
				if (value != null) {
					result.computeIfAbsent(partition, key -> new HashMap<>()).put(uniformPaths.get(i), value);
				}
			}
		}
		return result;
	}

	/** Returns the paths with coverage in the partition. */
	public Set<String> getUniformPathsOfPartition(String partition) throws StorageException {
		Set<String> result = new HashSet<>();
		String prefix = makePartitionKeyPrefix(partition);
		for (byte[] key : StorageUtils.listKeysStartingWith(prefix, store)) {
			result.add(StringUtils.bytesToString(key).substring(prefix.length()));
		}
		return result;
	}

	/** Replaces the coverage of the files (given per partition and path). */
	public void setCoverageInfos(Map<String, Map<String, T>> coverageByPartition) throws StorageException {
		PairList<String, byte[]> toStore = new PairList<>();
		coverageByPartition.forEach((partition, coverageByPath) -> coverageByPath
				.forEach((path, coverage) -> toStore.add(makeKey(partition, path), StorageUtils.serialize(coverage))));
		store.putWithStrings(toStore);
		addPartitions(coverageByPartition.keySet());
	}

	/** Stores the coverage of the files, merged with the coverage they already have. */
	protected void setOrMergeCoverageInfos(Map<String, Map<String, T>> coverageByPartition,
			BinaryOperator<T> mergeFunction) throws StorageException {
		runLocked("set-or-merge", () -> {
			Map<String, Map<String, T>> merged = new HashMap<>();
			for (Map.Entry<String, Map<String, T>> partitionEntry : coverageByPartition.entrySet()) {
				List<String> paths = new ArrayList<>(partitionEntry.getValue().keySet());
				List<@Nullable T> existing = getCoverageInfos(partitionEntry.getKey(), paths);
				Map<String, T> mergedPartition = new HashMap<>();
				for (int i = 0; i < paths.size(); i++) {
					T coverage = partitionEntry.getValue().get(paths.get(i));
					T old = existing.get(i);
					mergedPartition.put(paths.get(i), old == null ? coverage : mergeFunction.apply(old, coverage));
				}
				merged.put(partitionEntry.getKey(), mergedPartition);
			}
			setCoverageInfos(merged);
		});
	}

	/** Removes the coverage of the partitions and paths. */
	public void removeCoverage(List<PartitionAndPath> partitionAndPaths) throws StorageException {
		removeValues(partitionAndPaths);
	}
}
