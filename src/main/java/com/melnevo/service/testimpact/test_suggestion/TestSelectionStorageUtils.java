package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class TestSelectionStorageUtils {

	/**
	 * The empty group makes group 1 always match the empty string, for callers that need a capture
	 * group without extracting anything.
	 */
	public static final Pattern NO_GROUP_CAPTURE_PATTERN = Pattern.compile("().*");

	/**
	 * Flattens the test clusters of a minimization result into a ranked list of selected tests. Ranks and the
	 * cumulative suite duration carry across clusters.
	 */
	public static List<SelectedTest> toSelectedTests(TestMinimizationResult result) {
		List<SelectedTest> tests = new ArrayList<>();
		// Ranks start at 1 and run across all clusters in cluster order.
		int rank = 1;
		// Running total including the current test. For example, durations 100 and 250 ms give 100
		// and 350.
		long suiteDurationInMsUntilAfter = 0;
		for (PrioritizableTestCluster cluster : result.getTestCluster()) {
			for (PrioritizableTest test : cluster.getTests()) {
				// Tests without a known duration count as 0 ms and do not advance the total.
				long testDurationMs = test.getDurationInMs(0);
				suiteDurationInMsUntilAfter += testDurationMs;
				tests.add(new SelectedTest(test.getUniformPath(), test.getPartition(), testDurationMs, rank,
						suiteDurationInMsUntilAfter, 0, 0, null));
				rank++;
			}
		}
		return tests;
	}

	/**
	 * Appends {@code toAppend} to {@code job}'s stored test list in {@code testMinimizationJobResultIndex} and
	 * persists the updated {@link ChangeIndependentJobResultSummary} (starting from an empty summary if the job has
	 * none yet) on the existing run entry.
	 */
	public static PrioritizedTestListIndex.TestListDeltaSummary appendTests(
			TestSuggestionJobRun<ChangeIndependentJobResultSummary> job, TestSuggestionJobsIndex jobsIndex,
			PrioritizedTestListIndex testMinimizationJobResultIndex, List<SelectedTest> toAppend)
			throws StorageException {
		PrioritizedTestListIndex.TestListDeltaSummary addResult = testMinimizationJobResultIndex
				.appendToList(job.getId(), toAppend);

		// The new summary carries the total duration and hash of the whole stored list after
		// appending, not just of the appended tests.
		ChangeIndependentJobResultSummary summary = job.getResultSummary()
				.orElseGet(ChangeIndependentJobResultSummary::empty);
		jobsIndex.setJob(job.getId(),
				job.withResultSummary(summary.withStoredTestList(addResult.totalDurationMs(), addResult.testListHash())));

		return addResult;
	}

	/**
	 * Converts test history entries into unranked selected tests, taking the durations of entries with an execution
	 * unit from the ExecutionUnitIndex.
	 * 
	 * @param entries
	 *            Testlist to convert.
	 * @return SelectedTest entries without ranking information.
	 */
	public static List<SelectedTest> toSelectedTests(ExecutionUnitIndex executionUnitIndex,
			List<@Nullable TestHistoryEntry> entries) throws StorageException {
		List<SelectedTest> result = new ArrayList<>();
		List<PartitionAndPath> testExecutionUnitPaths = new ArrayList<>();
		// Null entries are skipped. Entries without an execution unit are converted directly, and
		// the rest are collected for one batched lookup.
		for (TestHistoryEntry entry : entries) {
			if (entry == null) {
				continue;
			}

			String executionUnit = entry.getExecutionUnitUniformPath();
			if (executionUnit == null) {
				result.addAll(testHistoryEntryToSelectedTest(entry));
				continue;
			}

			// One lookup key per partition, so an entry in several partitions yields several
			// selected tests.
			entry.getPartitions().forEach(partition -> testExecutionUnitPaths
					.add(new PartitionAndPath(partition, entry.getExecutionUnitUniformPath())));
		}

		List<ExecutionUnit> executionUnits = executionUnitIndex.getExecutionUnits(testExecutionUnitPaths);
		// The lookup returns results index-aligned with the requested paths, so position i pairs
		// each path with its unit.
		for (int i = 0; i < testExecutionUnitPaths.size(); i++) {
			PartitionAndPath partitionAndPath = testExecutionUnitPaths.get(i);
			ExecutionUnit executionUnit = executionUnits.get(i);
			if (executionUnit == null) {
				throw new StorageException(String.format("Execution unit with id '%s' not found!", partitionAndPath));
			}

			result.add(SelectedTest.withoutRanking(partitionAndPath.toUniformPath(), partitionAndPath.getPartition(),
					// Convert value to ms and round it down
					Optional.ofNullable(executionUnit.getDurationSeconds())
							.map(duration -> (long) (duration * 1000)).orElse(0L)));
		}

		return result;
	}

	/**
	 * Converts a test history entry to selected tests, one per partition of the entry, or a single one without
	 * partition if the entry has none.
	 * 
	 * @param entry
	 *            History entry to convert.
	 * @return SelectedTest entries created from the source TestHistoryEntry. Sizes will be either 1 (no partitions
	 *         defined for the entry, or just 1) or equal to the number of those partitions.
	 */
	private static List<SelectedTest> testHistoryEntryToSelectedTest(TestHistoryEntry entry) {
		List<SelectedTest> result = new ArrayList<>();
		if (entry.getPartitions().isEmpty()) {
			result.add(SelectedTest.withoutRanking(entry.toUniformPath(), null, 0L));
		} else {
			for (String partition : entry.getPartitions()) {
				// The duration is looked up per partition; a partition absent from the map yields
				// whatever value the map returns for it.
				result.add(SelectedTest.withoutRanking(entry.toUniformPath(), partition, entry.getDurations().get(partition)));
			}
		}
		return result;
	}

	private TestSelectionStorageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
