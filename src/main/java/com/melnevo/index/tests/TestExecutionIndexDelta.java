package com.melnevo.index.tests;

import java.util.List;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;

/**
 * The changes of the {@link TestExecutionIndex} in terms of the partitions and uniform paths of the test executions.
 */
public class TestExecutionIndexDelta implements IIndexDelta {

	/** The test executions that were added or changed. */
	private final List<PartitionAndPath> addedOrChangedPartitionsAndPaths;

	/** The test executions that were deleted. */
	private final List<PartitionAndPath> deletedPartitionsAndPaths;

	/** Constructor. */
	public TestExecutionIndexDelta(List<PartitionAndPath> addedOrChangedPartitionsAndPaths,
			List<PartitionAndPath> deletedPartitionsAndPaths) {
		this.addedOrChangedPartitionsAndPaths = List.copyOf(addedOrChangedPartitionsAndPaths);
		this.deletedPartitionsAndPaths = List.copyOf(deletedPartitionsAndPaths);
	}

	/** Returns the test executions that were added or changed. */
	public List<PartitionAndPath> getAddedOrChangedPartitionsAndPaths() {
		return addedOrChangedPartitionsAndPaths;
	}

	/** Returns the test executions that were deleted. */
	public List<PartitionAndPath> getDeletedPartitionsAndPaths() {
		return deletedPartitionsAndPaths;
	}

	/** Returns whether no test execution was added, changed or deleted. */
	public boolean isEmpty() {
		return addedOrChangedPartitionsAndPaths.isEmpty() && deletedPartitionsAndPaths.isEmpty();
	}

	@Override
	public IndexDelta<String> asLogDelta() {
		return new IndexDelta<>(CollectionUtils.map(addedOrChangedPartitionsAndPaths, String::valueOf),
				CollectionUtils.map(deletedPartitionsAndPaths, String::valueOf));
	}

	@Override
	public String toString() {
		return "added/changed: " + addedOrChangedPartitionsAndPaths + ", deleted: " + deletedPartitionsAndPaths;
	}
}
