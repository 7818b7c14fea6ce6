/*
 * Turns a change-independent suggestion job into a stored, ordered test list. process resolves the
 * candidate tests at the end commit and writes them into the options. It then runs minimization
 * over them, clears the job's ranking and appends the minimized order, and appends the full
 * candidate list after it. The returned summary combines coverage figures from the minimization
 * result with the totals from that last append. The progress callback is shared with the
 * minimization service, and the options object is mutated between resolution and minimization, so
 * the call order in process matters.
 */
package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;
import com.melnevo.service.testimpact.test_suggestion.TestSelectionStorageUtils;
import com.melnevo.service.testimpact.test_suggestion.TestSuggestionEndCommitUtils;
import com.melnevo.service.tests.ETestCandidateFilter;
import com.melnevo.service.tests.TestQueryUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Job processor for a change-independent test suggestion job.
 * <p>
 * Resolves the candidate tests at the job's end commit and minimizes them via
 * {@link TestMinimizationService}. The minimized list, followed by the candidates, is appended to the
 * shared {@link com.melnevo.index.testimpact.PrioritizedTestListIndex} under the job id.
 */
public final class ChangeIndependentSuggestionJobProcessor
		implements ITestSuggestionJobProcessor<ChangeIndependentSuggestionJobOptions, ChangeIndependentJobResultSummary> {

	private final IStorageQueryContext context;
	/**
	 * Handed to the minimization service as well, so its steps report into the same progress bar
	 * that process sizes and advances.
	 */
	private final JobProgressCallback callback;

	public ChangeIndependentSuggestionJobProcessor(IStorageQueryContext context, JobProgressCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public ChangeIndependentJobResultSummary process(TestSuggestionJobRun<?> job,
			ChangeIndependentSuggestionJobOptions options) throws StorageException, InterruptedException {
		// Sizes the progress bar before any work and reports once, so the bar shows up
		// immediately.
		callback.setProcessMaxSteps(8);
		callback.reportProgress();

		CommitDescriptor endCommit = TestSuggestionEndCommitUtils.endCommitOf(options, context.getProjectStorageSystem());

		// Resolve eligible candidates once; both the minimization service and the ordered
		// output are built from this list, so filtered-out tests can never leak back into the output.
		List<SelectedTest> candidates = resolveCandidateTests(options, endCommit);
		// Must run before runMinimizationJob, which copies the tests back out of the options.
		// Collecting to a set collapses candidates that map to the same partition and path.
		options.setTests(candidates.stream().map(SelectedTest::toPartitionAndPath).collect(Collectors.toSet()));

		TestMinimizationResult result = runMinimizationJob(options, endCommit);
		// Clears this job's ranking and writes the minimized order first. The candidate append on
		// the next line then follows it, so the two steps cannot be swapped.
		storeMinimizationResult(job.getId(), result);

		PrioritizedTestListIndex.TestListDeltaSummary stored = appendTests(job.getId(), candidates);

		callback.reportProgress();

		// The totals, hash and duration come from the delta returned by the candidate append, not
		// from the minimized append.
		return new ChangeIndependentJobResultSummary(
				result.getRetainedTestCoverage(),
				countTestsOrderedByCoverage(result),
				stored.totalTests(), stored.testListHash(), stored.totalDurationMs());
	}

	private List<SelectedTest> resolveCandidateTests(ChangeIndependentSuggestionJobOptions options,
			CommitDescriptor endCommit) throws StorageException {
		// Both the test query and the execution unit index read at the same end commit, so the
		// entries resolve against matching data.
		HistoryAccessOption historyOption = HistoryAccessOption.readCommit(endCommit);
		List<TestHistoryEntry> entries = TestQueryUtils.queryTests(
						options.getTestQuery(),
						ETestCandidateFilter.forSuggestionCandidates(options.isOnlyWithCoverage()),
						true,
						endCommit, context)
				.tests();
		ExecutionUnitIndex executionUnitIndex = context.openProjectIndex(ExecutionUnitIndex.class, historyOption);
		return TestSelectionStorageUtils.toSelectedTests(executionUnitIndex, entries);
	}

	private TestMinimizationResult runMinimizationJob(ChangeIndependentSuggestionJobOptions options,
			CommitDescriptor endCommit) throws StorageException, InterruptedException {
		// The request is built at the unresolved form of the end commit with the job's covering
		// path. Its test set is filled in afterwards from the options.
		TestMinimizationRequestOptions testMinimizationRequestOptions = new TestMinimizationRequestOptions(
				endCommit.toUnresolvedCommitDescriptor(),
				Set.of(),
				false,
				null,
				Long.MAX_VALUE,
				TestSelectionStorageUtils.NO_GROUP_CAPTURE_PATTERN,
				options.getCoveringPath()
		);
		testMinimizationRequestOptions.setTests(options.getTests());
		return TestMinimizationService.minimizeTestSuite(
				testMinimizationRequestOptions,
				callback,
				context.getInternalId(),
				context.getUser(),
				context.getGlobalStorageSystem(),
				context.getProjectStorageSystem(),
				context.getIndexLayer());
	}

	private void storeMinimizationResult(String jobId, TestMinimizationResult result)
			throws StorageException, InterruptedException {
		// The try-with-resources block closes the "Storing Results" phase even if clearing or
		// appending throws.
		try (var ignored = callback.processStarts("Storing Results")) {
			PrioritizedTestListIndex resultIndex = context.openProjectIndex(PrioritizedTestListIndex.class, null);
			// Clearing before appending means a rerun under the same job id replaces the earlier
			// ranking instead of adding to it.
			resultIndex.clearRankingResult(jobId);
			List<SelectedTest> orderedTests = TestSelectionStorageUtils.toSelectedTests(result);
			appendTests(jobId, orderedTests);
		}
	}

	private PrioritizedTestListIndex.TestListDeltaSummary appendTests(String jobId, List<SelectedTest> orderedTests)
			throws StorageException {
		TestSuggestionJobsIndex jobsIndex = context.openProjectIndex(TestSuggestionJobsIndex.class, null);
		TestSuggestionJobRun<ChangeIndependentJobResultSummary> jobRun = jobsIndex.getJobWithId(
				jobId, ChangeIndependentJobResultSummary.class);
		// A missing job aborts with a StorageException instead of appending to a list that has no
		// owner.
		if (jobRun == null) {
			throw new StorageException(String.format("Job with id '%s' not found!", jobId));
		}
		return TestSelectionStorageUtils.appendTests(
				jobRun, jobsIndex, context.openProjectIndex(PrioritizedTestListIndex.class, null), orderedTests);
	}

	/**
	 * Counts the tests in every cluster whose covered-methods bits are non-empty. For example,
	 * clusters of 3 and 2 tests where one test covers nothing give 4. The stream count is a long
	 * and is narrowed to int.
	 */
	private static int countTestsOrderedByCoverage(TestMinimizationResult result) {
		return (int) result
				.getTestCluster()
				.stream()
				.flatMap(testCluster -> testCluster.getTests().stream())
				.filter(test -> !test.getCoveredMethodsBits().isEmpty())
				.count();
	}
}
