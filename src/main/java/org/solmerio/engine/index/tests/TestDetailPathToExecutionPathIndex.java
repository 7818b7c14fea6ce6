package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Maps the detail path of a test (the path of its test implementation) to the paths of the test executions linked with
 * it, per partition in which they were executed. Maintained by the
 * {@link com.melnevo.index.testimpact.TestLinksSynchronizer}.
 */
@Index(name = TestDetailPathToExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestDetailPathToExecutionPathIndex extends PartitionedIndexBase<HashSet<String>> implements IProjectIndex {

	/** Unique name of the index. */
	public static final String INDEX_NAME = "test-detail-path-to-execution-path";

	/** Constructor. */
	public TestDetailPathToExecutionPathIndex(IStore store) {
		super(store);
	}

	/** Returns the partitions holding executions of the test with the given detail path. */
	public List<String> getPartitionsForDetailPath(UniformPath detailPath) throws StorageException {
		List<String> partitions = new ArrayList<>();
		for (String partition : getPartitions()) {
			Set<String> executionPaths = getValue(partition, detailPath);
			if (executionPaths != null && !executionPaths.isEmpty()) {
				partitions.add(partition);
			}
		}
		return partitions;
	}

	/**
	 * Returns the execution paths of the test with the given detail path in the partition (in all partitions if it is
	 * null), or null if there are none.
	 */
	public @Nullable Set<String> getExecutionPathsForPartitionAndDetailPath(@Nullable String partition,
			String detailPath) throws StorageException {
		if (partition != null) {
			return getValue(partition, detailPath);
		}
		Set<String> executionPaths = null;
		for (String currentPartition : getPartitions()) {
			Set<String> partitionExecutionPaths = getValue(currentPartition, detailPath);
			if (partitionExecutionPaths != null) {
				if (executionPaths == null) {
					executionPaths = new HashSet<>();
				}
				executionPaths.addAll(partitionExecutionPaths);
			}
		}
		return executionPaths;
	}

	/**
	 * Updates the index: adds the given (partition and detail path, execution path) entries and removes the given
	 * removed entries. Detail paths without remaining executions are removed from their partition.
	 */
	public void updateExecutionPaths(PairList<PartitionAndPath, String> addedEntries,
			PairList<PartitionAndPath, String> removedEntries) throws StorageException {
		Set<PartitionAndPath> keys = new HashSet<>(addedEntries.getFirstList());
		keys.addAll(removedEntries.getFirstList());
		List<PartitionAndPath> orderedKeys = new ArrayList<>(keys);
		List<@Nullable HashSet<String>> existing = getValues(orderedKeys);
		Map<PartitionAndPath, HashSet<String>> executionsByKey = new HashMap<>();
		for (int i = 0; i < orderedKeys.size(); i++) {
			executionsByKey.put(orderedKeys.get(i), new HashSet<>(CollectionUtils.emptyIfNull(existing.get(i))));
		}
		removedEntries.forEach((key, execution) -> executionsByKey.get(key).remove(execution));
		addedEntries.forEach((key, execution) -> executionsByKey.get(key).add(execution));
		for (Map.Entry<PartitionAndPath, HashSet<String>> entry : executionsByKey.entrySet()) {
			PartitionAndPath key = entry.getKey();
			if (entry.getValue().isEmpty()) {
				removeValues(key.getPartition(), List.of(key.getUniformPath()));
			} else {
				setValues(key.getPartition(), new PairList<>(Map.of(key.getUniformPath(), entry.getValue())));
			}
		}
	}
}
