package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Maps the detail path of a parameterized test (the test without its parameters) to the execution paths of its
 * parameterized executions, per test partition.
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
}
