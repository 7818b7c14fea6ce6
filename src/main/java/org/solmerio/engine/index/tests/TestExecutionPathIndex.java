package org.solmerio.engine.index.tests;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that contains execution paths of all tests that are part of the
 * latest execution. The index is partitioned by test partition. Tests are
 * expected to be executed and the results should be imported as soon as
 * possible after a scheduling, hence only the latest list of tests are
 * recorded.
 */
@Index(name = TestExecutionPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TestExecutionPathIndex extends PartitionedIndexBase<byte[]> implements IProjectIndex {

	/**
	 * Arbitrary value we write if we have a test execution path. The value does
	 * not hold any meaningful information intentionally.
	 */
	private static final byte[] DUMMY_VALUE = { 0 };

	/** Unique name of the index. */
	public static final String INDEX_NAME = "test-execution-path";

	/** Constructor. */
	public TestExecutionPathIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the provided paths and partition pairs to this index. Duplicate ones are ignored.
	 */
	public void setTestExecutionPaths(Collection<PartitionAndPath> testExecutionPaths) throws StorageException {
		// Entries are grouped by partition first, because setValues writes per partition.
		Map<String, Map<String, byte[]>> uniformPathsAndValuesWithPartition = new HashMap<>();
		for (PartitionAndPath testExecutionPath : testExecutionPaths) {

			String partition = testExecutionPath.getPartition();
			String uniformPath = testExecutionPath.getUniformPath();

			// The inner map is created once per partition; later entries for the same partition
			// reuse it.
			uniformPathsAndValuesWithPartition.putIfAbsent(partition, new HashMap<>());

			// Only the presence of the key matters. A repeated partition and path replaces the
			// same map slot, which is how duplicates are ignored.
			uniformPathsAndValuesWithPartition.get(partition).put(uniformPath, DUMMY_VALUE);
		}
		// All partitions are written in one call after grouping, instead of one write per path.
		setValues(uniformPathsAndValuesWithPartition);
	}

	/** Removes the provided paths. */
	public void removeTestExecutionPaths(Collection<PartitionAndPath> testExecutionPaths) throws StorageException {
		// Removing a key from this index shows up as a deletion in its key delta, which the delta
		// synchronizer does not pick up.
		removeValues(testExecutionPaths);
	}
}
