/*
 * Runs one change-based test suggestion job and returns its result summary. It first resolves the
 * end commit, then loads the extracted risks and, when related-test ranking is on, the test
 * candidates, with both reads running in parallel. A second parallel phase selects and orders the
 * tests covering the risk locations and ranks related test implementations. The related-test count
 * is then reduced to tests that are not already covering, and the combined selection is stored
 * under the job id. Intermediate results pass between phases through AtomicReference holders, and
 * each phase must finish before the next one reads them.
 */
package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.testimpact.suggestion.change_based.ETestChangeStatus;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.ImpactedTestUtils;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.ParallelTaskFailures;
import com.melnevo.service.testimpact.TestChangeStatusResolver;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsResult;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsSearchEngine;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;
import com.melnevo.service.testimpact.test_suggestion.AdditionallyCoveredUtils;
import com.melnevo.service.testimpact.test_suggestion.RisksExtractor;
import com.melnevo.service.testimpact.test_suggestion.TestSelectionStorageUtils;
import com.melnevo.service.testimpact.test_suggestion.TestSuggestionEndCommitUtils;
import com.melnevo.service.tests.ETestCandidateFilter;
import com.melnevo.service.tests.TestQueryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Processes change-based test suggestion jobs.
 */
public final class ChangeBasedSuggestionJobProcessor
        implements ITestSuggestionJobProcessor<ChangeBasedSuggestionJobOptions, ChangeBasedJobResultSummary> {

    /**
     * Passed to rankTestsRelatedTo as its top-contributing-terms argument; this processor always
     * passes zero there.
     */
    private static final int NO_TOP_CONTRIBUTING_TERMS = 0;

	/**
	 * Supplies the storage systems, the indexes, the internal id and the user for every query made
	 * here.
	 */
	private final IStorageQueryContext context;
	/**
	 * Used only by the test minimization call when ordering the covering tests.
	 */
	private final JobProgressCallback callback;
	/**
	 * Shared by both parallel phases and by the TestChangeStatusResolver created during
	 * related-test ranking.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;

	public ChangeBasedSuggestionJobProcessor(IStorageQueryContext context, JobProgressCallback callback,
			IParallelTaskExecutor parallelTaskExecutor) {
		this.context = context;
		this.callback = callback;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	@Override
	public ChangeBasedJobResultSummary process(TestSuggestionJobRun<?> job, ChangeBasedSuggestionJobOptions jobOptions)
			throws StorageException, InterruptedException {
		// Every later index read and risk extraction is done at this commit, so all parts of the
		// result describe the same state.
		CommitDescriptor endCommit = TestSuggestionEndCommitUtils.endCommitOf(jobOptions,
				context.getProjectStorageSystem());
		RisksDefinition risksDefinition = jobOptions.getRisksDefinition();

		// This only feeds the summary flag; selection still runs when no testwise coverage exists
		// for the partitions.
		boolean testwiseCoverageAvailable = hasTestwiseCoverageForPartitions(context, endCommit, risksDefinition);

		// The phases below run as parallel tasks and share this engine.
		RelatedTestsSearchEngine relatedTestsEngine = new RelatedTestsSearchEngine(context, parallelTaskExecutor);
		// The toggle works inversely: when it is enabled, candidates are not loaded and ranking is
		// not run, so the empty defaults in the two phase methods reach the selection.
		boolean shouldRankRelatedTests = !EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION
				.isEnabled();

		// The RTIA risks and the test candidates for test ranking do not depend on each other.
		// We query them in parallel so that the RTIA risks query does not block the test candidate query.
		JobInputs inputs = loadRisksAndTestCandidates(jobOptions, endCommit, relatedTestsEngine, shouldRankRelatedTests);

		// Both the covering selection and the ranking query are built from the same set of changed
		// method locations.
		Set<MethodLocation> riskLocations = inputs.risks().riskLocations();

		// The TESTMAPPING selection of riskLocations and the relatedTestsEngine ranking
		// also do not depend on each other
		TestSuggestions suggestions = computeSuggestions(jobOptions, endCommit, risksDefinition, inputs, riskLocations,
				relatedTestsEngine, shouldRankRelatedTests);
		// The ranked list is kept unchanged, and only the count of matches that are not already
		// covering is recomputed.
		RelatedTestsResult relatedTests = countRelatedTestsWithoutCovering(suggestions.relatedTests().result(),
				suggestions.coveringTests(), endCommit);

		// The selection keeps every ranked related implementation, including ones that are also
		// covering; only the summary count excludes those overlaps.
		ChangeBasedTestSelection selection = new ChangeBasedTestSelection(suggestions.coveringTests(),
				relatedTests.matchingTestImplementations(), relatedTests.queryTerms(),
				suggestions.relatedTests().queryIncludesIssueText());

		ChangeBasedTestSelectionIndex changeBasedTestSelectionIndex = context
				.openProjectIndex(ChangeBasedTestSelectionIndex.class, null);
		// The selection is persisted before the summary is built, keyed by the job run's id.
		changeBasedTestSelectionIndex.setTestSelection(job.getId(), selection);

		// Adds the duration of every covering test, e.g. three tests of 100, 200 and 300 ms give
		// 600 ms, the time to run all of them.
		long maxDurationToRunCoveringInMs = selection.getCoveringTestExecutions().stream()
				.mapToLong(SelectedTest::durationInMs).sum();

		return new ChangeBasedJobResultSummary(selection.getCoveringTestExecutions().size(),
				selection.getRelatedTestImplementations().size(),
				relatedTests.matchingTestsWithoutCovering(),
				maxDurationToRunCoveringInMs, testwiseCoverageAvailable);
	}

	/**
	 * Loads the extracted risks and the test implementation candidates in parallel; the candidates are only needed for
	 * the related-test search (skipped when it's disabled).
	 */
	private JobInputs loadRisksAndTestCandidates(ChangeBasedSuggestionJobOptions jobOptions, CommitDescriptor endCommit,
			RelatedTestsSearchEngine relatedTestsEngine, boolean shouldRankRelatedTests)
			throws StorageException, InterruptedException {
		// Lambdas cannot assign to locals, so each task writes into a holder; risks has no default
		// and is set by the first task, which is always added.
		AtomicReference<RisksExtractor.ExtractedRisks> risks = new AtomicReference<>();
		// This starts as an empty map, so when ranking is disabled and the second task is not
		// added, the ranking inputs are empty rather than null.
		AtomicReference<ListMap<UniformPath, TestHistoryEntry>> testCandidates = new AtomicReference<>(new ListMap<>());
		List<Callable<Void>> reads = new ArrayList<>(2);
		reads.add(() -> {
			RisksExtractor risksExtractor = new RisksExtractor(context.getIndexLayer(), context.getInternalId(),
					context.getUser());
			// The issue state is derived from the options and the end commit; it decides which
			// issue history the extractor reads.
			risks.set(risksExtractor.extractRisks(jobOptions.getRisksDefinition(),
					TestSuggestionEndCommitUtils.issueStateOf(jobOptions, endCommit), endCommit));
			return null;
		});
		if (shouldRankRelatedTests) {
			reads.add(() -> {
				testCandidates.set(relatedTestsEngine.queryTestCandidatesToRank(jobOptions.getTestQuery(),
						jobOptions.isOnlyWithCoverage(), endCommit));
				return null;
			});
		}
		// This blocks until both reads finish or one fails, so the holders are only read after all
		// writes are done.
		runInParallel(reads, "loading the risks and the test candidates");
		return new JobInputs(risks.get(), testCandidates.get());
	}

	/**
	 * Computes the covering suggestion and the related-test ranking in parallel — neither depends on the other's
	 * result; only the final combination against the covered set happens afterwards.
	 */
	private TestSuggestions computeSuggestions(ChangeBasedSuggestionJobOptions jobOptions, CommitDescriptor endCommit,
			RisksDefinition risksDefinition, JobInputs inputs, Set<MethodLocation> riskLocations,
			RelatedTestsSearchEngine relatedTestsEngine, boolean shouldRankRelatedTests)
			throws StorageException, InterruptedException {
		// These defaults are what the job reports when ranking is skipped: no covering tests until
		// the first phase sets them, and an empty ranking with count 0, no terms and no issue
		// text.
		AtomicReference<List<SelectedTest>> coveringTests = new AtomicReference<>(List.of());
		AtomicReference<RankedRelatedTests> relatedTests = new AtomicReference<>(
				new RankedRelatedTests(new RelatedTestsResult(List.of(), 0, Set.of()), false));
		List<Callable<Void>> phases = new ArrayList<>(2);
		phases.add(() -> {
			coveringTests.set(selectTestsCoveringRisks(jobOptions, endCommit, risksDefinition, riskLocations));
			return null;
		});
		if (shouldRankRelatedTests) {
			phases.add(() -> {
				// The ranking uses the candidates and risks from the loading phase, so it can only
				// run after that phase has completed.
				relatedTests.set(rankRelatedTests(relatedTestsEngine, inputs.testCandidates(), inputs.risks(),
						riskLocations, endCommit, TestSuggestionEndCommitUtils.issueStateOf(jobOptions, endCommit)));
				return null;
			});
		}
		runInParallel(phases, "computing the test suggestions");
		return new TestSuggestions(coveringTests.get(), relatedTests.get());
	}

	/**
	 * Runs {@code tasks} in parallel, turns a task failure into a {@link StorageException} and fails if not every task
	 * completed.
	 */
	private void runInParallel(List<Callable<Void>> tasks, String whatIsRunning)
			throws StorageException, InterruptedException {
		List<Void> completedTasks;
		try {
			// The tasks return null, so the combined list is used only for its size, one element
			// per completed task.
			completedTasks = parallelTaskExecutor.executeInParallelAndCombine(tasks, Collectors.toList());
		} catch (ExecutionException e) {
			// A failure in any task is turned into a StorageException that names the running step,
			// so callers handle a single checked type.
			throw ParallelTaskFailures.asStorageException(e, whatIsRunning);
		}
		// Fails if fewer results came back than tasks were submitted, so a phase never continues
		// with a holder left unset.
		ParallelTaskFailures.requireEveryTaskCompleted(completedTasks.size(), tasks.size(), whatIsRunning);
	}

	/**
	 * Finds the tests covering the risk methods, orders them through test minimization, then
	 * annotates each one with the methods it additionally covers.
	 */
	private List<SelectedTest> selectTestsCoveringRisks(ChangeBasedSuggestionJobOptions jobOptions, CommitDescriptor endCommit,
														RisksDefinition risksDefinition, Set<MethodLocation> riskLocations)
			throws StorageException, InterruptedException {
		// With no risk locations nothing can be covered, so the index queries and the minimization
		// are skipped.
		if (riskLocations.isEmpty()) {
			return List.of();
		}

		Set<PartitionAndPath> testsCoveringRisks = getTestsCoveringRisks(risksDefinition, riskLocations, endCommit,
				jobOptions.getTestQuery(), jobOptions.isOnlyWithCoverage(), context);

		// Uses an empty set and Long.MAX_VALUE as the limit, so no budget trims the selection, and
		// reads coverage from the risks' covering path.
		TestMinimizationRequestOptions testMinimizationRequestOptions = new TestMinimizationRequestOptions(
				endCommit.toUnresolvedCommitDescriptor(), Set.of(), false, null, Long.MAX_VALUE,
				TestSelectionStorageUtils.NO_GROUP_CAPTURE_PATTERN, risksDefinition.getCoveringPath());
		// The candidate tests are attached after construction, since the constructor does not take
		// them.
		testMinimizationRequestOptions.setTests(testsCoveringRisks);

		TestMinimizationResult ranked = TestMinimizationService.minimizeTestSuite(testMinimizationRequestOptions,
				callback, context.getInternalId(), context.getUser(), context.getGlobalStorageSystem(),
				context.getProjectStorageSystem(), context.getIndexLayer());
		List<SelectedTest> rankedTestExecutions = TestSelectionStorageUtils.toSelectedTests(ranked);
		// The minimized order is kept, because the additional-coverage counts depend on which
		// tests come earlier in the list.
		return computeAdditionallyCoveredMethods(context, jobOptions, endCommit, rankedTestExecutions, riskLocations);
	}

	private RankedRelatedTests rankRelatedTests(RelatedTestsSearchEngine relatedTestsEngine,
			ListMap<UniformPath, TestHistoryEntry> testCandidates,
			RisksExtractor.ExtractedRisks extractedRisks, Set<MethodLocation> riskLocations, CommitDescriptor endCommit,
			HistoryAccessOption issueState) throws StorageException, InterruptedException {
		// Query terms come from the risk locations, keyed by the end commit, and from the issues
		// that changed risks; the issue text is included depending on the issue state.
		RelatedTestsSearchEngine.ChangeQueryTerms queryTerms = relatedTestsEngine.extractChangeQueryTerms(
				Map.of(endCommit, riskLocations), extractedRisks.riskChangingIssues(), issueState, endCommit);

		// Resolve the per-test risk change status here, where related-test ranking
		// is actually going to run — never on a job with related-test ranking disabled.
		Map<UniformPath, ETestChangeStatus> changeStatusByTest = new TestChangeStatusResolver(context,
				parallelTaskExecutor).changeStatusByTestImplementation(endCommit,
						extractedRisks.riskContributingBaselineTimestamp(), extractedRisks.methodsChangedByRiskContributingIssues());
		// The candidates are scored with BM25 against the change query terms, with the per-test
		// change status passed in; the fourth argument is passed as null.
		RelatedTestsResult relatedTests = relatedTestsEngine.rankTestsRelatedTo(testCandidates,
				endCommit, queryTerms.terms(), null, EScoringOperator.BM25, NO_TOP_CONTRIBUTING_TERMS,
				changeStatusByTest);
		return new RankedRelatedTests(relatedTests, queryTerms.includesIssueText());
	}

	/** Counts only the related-ranked tests not already selected by covering suggestions. */
	private RelatedTestsResult countRelatedTestsWithoutCovering(RelatedTestsResult relatedTests,
			List<SelectedTest> rankedWithCoverage, CommitDescriptor endCommit) throws StorageException {
		// With no ranked implementations, the count is already zero, so the test links index is
		// not opened.
		if (relatedTests.matchingTestImplementations().isEmpty()) {
			return relatedTests;
		}
		TestLinksIndex testLinksIndex = context.openProjectIndex(TestLinksIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		// Set.copyOf removes duplicates before counting, e.g. five ranked implementations of which
		// two are linked to covering tests would leave three.
		Set<UniformPath> notCoveringRelatedImplementations = Set.copyOf(
				testLinksIndex.filterNotExecutedTestsOnly(
				relatedTests.matchingTestImplementations().stream().map(TestScoringDetails::getTestImplementation)
						.toList(),
				rankedWithCoverage.stream().map(SelectedTest::uniformPath).toList()));
		// Only the count field differs from the input; the matching implementations and the query
		// terms are passed through.
		return new RelatedTestsResult(relatedTests.matchingTestImplementations(),
				notCoveringRelatedImplementations.size(), relatedTests.queryTerms());
	}

	/**
	 * Post-processes the test executions that are selected for test gap reduction by also computing the amount of code
	 * that are additionally covered by these tests if they are run as part of an optimal test sequence, i.e. only the
	 * additionally covered code is counted per test. Each test records how many methods and how many risk methods it
	 * additionally covers.
	 */
	private static List<SelectedTest> computeAdditionallyCoveredMethods(IStorageQueryContext context,
			ChangeBasedSuggestionJobOptions options, CommitDescriptor endCommit,
			List<SelectedTest> rankedTestExecutions, Set<MethodLocation> riskLocations)
			throws StorageException {
		// Coverage is read at the end commit, matching the commit used when selecting the covering
		// tests.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

		// The stream is fed in ranked order, and each test is rebuilt with two counts: the methods
		// it additionally covers and how many of those are risk methods.
		return AdditionallyCoveredUtils.buildAdditionallyCoveredStream(
						historyAccessOption,
						IStreamWithException.wrap(rankedTestExecutions.stream()).withException(StorageException.class),
						options.getRisksDefinition().getCoveringPath(), context.getProjectStorageSystem(),
						riskLocations)
				.map(testWithCoverage -> SelectedTest.withCoverage(testWithCoverage.test(),
						testWithCoverage.additionallyCoveredMethods().size(),
						testWithCoverage.additionallyCoveredRiskMethods().size()))
				.collect(Collectors.toList());
	}

	/**
	 * Maps the risk locations to method ids, asks test impact analysis for every test covering
	 * them between the baseline and the end commit, and then applies the job's test query.
	 */
	private static Set<PartitionAndPath> getTestsCoveringRisks(RisksDefinition risksDefinition,
															   Set<MethodLocation> riskLocations, CommitDescriptor endCommit, String testQuery,
															   boolean onlyTestsWithStoredCoverage, IStorageQueryContext context) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);
		MethodIdIndex methodIdIndex = context.openProjectIndex(MethodIdIndex.class, historyAccessOption);
		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();
		// Locations that map to the same method id collapse into one entry, because the result is
		// a set.
		Set<MethodId> risksMethods = CollectionUtils.mapToSet(riskLocations, allMappings::getMethodId);
		// The partition set is copied from the risks definition; the flag says whether all
		// partitions are used instead of the listed ones.
		TiaPartitionsQueryParams partitionInfo = new TiaPartitionsQueryParams(Set.copyOf(risksDefinition.getPartitions()),
				risksDefinition.useAllPartitions());
		TiaTestFilterQueryParams filterOptions = new TiaTestFilterQueryParams(false, true, false);
		// RANDOM order and an unlimited Long.MAX_VALUE limit are passed, since ordering happens
		// later in the minimization step.
		TiaRequestOptions tiaRequestOptions = new TiaRequestOptions(risksDefinition.getBaselineCommit(),
				endCommit.toUnresolvedCommitDescriptor(), partitionInfo, ETestPrioritizationStrategy.RANDOM,
				false, filterOptions, Long.MAX_VALUE, risksDefinition.getCoveringPath());
		List<PartitionAndPath> coveringTests = ImpactedTestUtils.getAllTestsCovering(tiaRequestOptions, context,
				risksMethods);
		return filterTestsByQuery(endCommit, testQuery, onlyTestsWithStoredCoverage, coveringTests, context);
	}

	private static Set<PartitionAndPath> filterTestsByQuery(CommitDescriptor endCommit, String testQuery,
															boolean onlyTestsWithStoredCoverage, List<PartitionAndPath> testsToFilter,
															IStorageQueryContext context)
			throws StorageException {
		// With no query and no stored-coverage requirement, every covering test is kept, with
		// duplicates removed.
		if (StringUtils.isEmpty(testQuery) && !onlyTestsWithStoredCoverage) {
			return Set.copyOf(testsToFilter);
		}

		// The candidate filter only requires stored coverage when the job option asks for it.
		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.queryTests(testQuery,
				ETestCandidateFilter.forSuggestionCandidates(onlyTestsWithStoredCoverage), true, endCommit,
				context).tests();
		// One history entry expands to one pair per partition, e.g. a test present in partitions A
		// and B yields two PartitionAndPath values.
		Set<PartitionAndPath> queryMatchingTests = testHistoryEntries.stream()
				.flatMap(entry -> entry.getPartitions().stream()
						.map(partition -> new PartitionAndPath(partition, entry.getUniformPath())))
				.collect(Collectors.toSet());
		// A covering test is kept only if the same partition and path pair also matched the query.
		return CollectionUtils.intersectionSet(testsToFilter, queryMatchingTests);
	}

	/**
	 * Reports whether the coverage index at the end commit has data for any partition the risks
	 * definition uses.
	 */
	private static boolean hasTestwiseCoverageForPartitions(IStorageQueryContext context, CommitDescriptor endCommit,
			RisksDefinition risksDefinition) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = context.openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		List<String> availablePartitions = coverageIndex.getPartitions();
		if (risksDefinition.useAllPartitions()) {
			// When all partitions are used, any partition in the coverage index counts as
			// available.
			return !availablePartitions.isEmpty();
		}
		// Otherwise at least one configured partition must be present in the coverage index.
		return !Collections.disjoint(availablePartitions, risksDefinition.getPartitions());
    }

    /** The inputs the parallel loading phase produces for the subsequent computation phases. */
    private record JobInputs(
            RisksExtractor.ExtractedRisks risks,
            ListMap<UniformPath, TestHistoryEntry> testCandidates) {
    }

    /** The suggestions the parallel computation phase produces for persisting the selection. */
    private record TestSuggestions(List<SelectedTest> coveringTests, RankedRelatedTests relatedTests) {
    }

    /** The related-ranked tests plus whether the query terms included issue text. */
    private record RankedRelatedTests(RelatedTestsResult result, boolean queryIncludesIssueText) {
    }
}
