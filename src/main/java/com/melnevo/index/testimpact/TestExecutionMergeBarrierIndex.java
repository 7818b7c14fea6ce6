package com.melnevo.index.testimpact;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Remembers, per test partition and merged branch, up to which timestamp test executions of the merged branch have
 * already been merged into the branch of this index by the {@link TestExecutionMerger}. Later merges of the same
 * branch only consider test executions after this barrier, so executions that were merged (and maybe deleted or
 * replaced afterwards) are not merged again.
 */
@Index(name = TestExecutionMergeBarrierIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TestExecutionMergeBarrierIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution-merge-barriers";

	/** Separates partition and branch in the keys. */
	private static final char SEPARATOR = '\u001D';

	/** The barrier timestamps by key. */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public TestExecutionMergeBarrierIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the barrier of the given partition and merged branch, if any. */
	public OptionalLong getBarrier(String partition, String mergedBranch) throws StorageException {
		Long barrier = delegate.getValue(makeKey(partition, mergedBranch));
		if (barrier == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(barrier);
	}

	/** Sets the barrier of the given partition and merged branch. */
	public void setBarrier(String partition, String mergedBranch, long timestamp) throws StorageException {
		delegate.setValue(makeKey(partition, mergedBranch), timestamp);
	}

	private static String makeKey(String partition, String mergedBranch) {
		return partition + SEPARATOR + mergedBranch;
	}
}
