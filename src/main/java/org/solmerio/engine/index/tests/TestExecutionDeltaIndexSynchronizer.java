/*
 * Records which tests a scheduling commit affects. It takes the added or changed keys of the test
 * execution path index delta and turns each into a partition and path pair. It then appends these
 * pairs to the delta index entry for the scheduling commit, creating that entry if none exists
 * yet, and writes the entry back.
 */
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Updates the test execution delta index with the set of affected executions.
 */
public class TestExecutionDeltaIndexSynchronizer extends AnalysisStepBase {

	/** Delta for which we calculate the delta index of. */
	@DeltaSource(TestExecutionPathIndex.class)
	private KeyDelta testExecutionPathDelta;

	/** Link to test execution delta index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Keys combine partition and path, so splitKeys groups paths by partition; removed keys
		// are not used, so removals never reach the delta entry.
		ListMap<String, String> partitionAndPaths = PartitionIndexBase
				.splitKeys(
						testExecutionPathDelta.getAddedOrChangedKeysAsStrings());

		Collection<PartitionAndPath> values = new ArrayList<>();

		for (String partition : partitionAndPaths.getKeys()) {
			partitionAndPaths.getCollection(partition).forEach(path -> {
				values.add(new PartitionAndPath(partition, path));
			});
		}

		TestExecutionDeltaIndex.TestExecutionDelta testExecutionDelta = testExecutionDeltaIndex
				.getEntry(getSchedulingCommit());

		// With no entry yet for this commit, start an empty one; otherwise the new pairs are
		// appended to those stored earlier.
		if (testExecutionDelta == null) {
			testExecutionDelta = new TestExecutionDeltaIndex.TestExecutionDelta(getSchedulingCommit());
		}

		testExecutionDelta.addAffectedTestExecutions(values);
		// Writes the merged entry back under the scheduling commit.
		testExecutionDeltaIndex.setEntry(testExecutionDelta);

	}

}
