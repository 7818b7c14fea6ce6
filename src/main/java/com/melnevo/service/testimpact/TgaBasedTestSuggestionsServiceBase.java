/*
 * Builds ranked test suggestions for the methods that a churn-type TGA request reports as changed.
 * getTestSuggestions takes the request's index access commit and first checks that commit for
 * testwise coverage. Only then does it fetch the changed methods. getOrderedTests resolves those
 * methods to MethodIds and inverts the coverage index into a map from each test to the changed
 * methods it covers. It wraps each test as a PrioritizableTest, can drop tests that passed after
 * their covered methods last changed, and ranks the rest with the
 * additional-change-coverage-per-time strategy. computeTestStats compares the count and runtime of
 * the ranked tests with the totals stored for all test executions. Every index read uses
 * HistoryAccessOption.readCommit on that same commit.
 */
package com.melnevo.service.testimpact;

import com.google.common.collect.Iterables;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.MethodsToTestIndexer;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for TIA endpoints providing test suggestions that need TGA-based changed-methods assessment.
 */
public abstract class TgaBasedTestSuggestionsServiceBase extends TestReductionApiBase {

	/**
	 * Computes test suggestions for the changed methods found by a TGA-based {@link ITgaRequest}.
	 */
	protected TestSuggestions getTestSuggestions(TiaPartitionsQueryParams partitionsQueryParams,
			IssueTgaParameters issueTgaParameters, TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			TgaRequestQueryOptions tgaRequestParameters, boolean includeExecuted)
			throws RepositoryException, StorageException, BranchPointNotFoundException, InterruptedException {
		// The request gets no coverage partitions and the CHURN assessment type. Below, only its
		// changed methods and its index access commit are used, while coverage is taken from the
		// testwise index instead.
		ITgaRequest request = ITgaRequest.createRequest(TgaCoverageSourceQueryParameters.NO_PARTITIONS,
				timeIntervalBasedParameters, tgaRequestParameters, issueTgaParameters, ETgaAssessmentType.CHURN,
				serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId(), serviceInfo.getUser());
		CommitDescriptor commit = request.getIndexAccessCommit();

		// This check runs before fetchAndAssessData, so the TGA assessment is skipped when there
		// is no coverage. The result then carries false, an empty test list and null savings.
		if (!hasAnyTestwiseCoverage(commit)) {
			return new TestSuggestions(false, commit, List.of(), null);
		}

		List<AssessedTgaData.AssessedMethodData> changedMethods = request.fetchAndAssessData()
				.getChangedMethods(false);
		return getTestSuggestionsForChanges(changedMethods, partitionsQueryParams, commit, includeExecuted);
	}

	/**
	 * Iterables.getOnlyElement requires each test to carry exactly one selection reason: it throws
	 * NoSuchElementException for none and IllegalArgumentException for more than one. A test
	 * without a known duration is reported with a null duration. The savings passed on can be null
	 * when computeTestStats finds no metric entry.
	 */
	private @NonNull TestSuggestions getTestSuggestionsForChanges(List<AssessedTgaData.AssessedMethodData> changedMethods,
			TiaPartitionsQueryParams partitionsQueryParams, CommitDescriptor commit, boolean includeExecuted) throws StorageException, InterruptedException {
		List<MethodLocation> methodLocations = CollectionUtils.map(changedMethods, AssessedTgaData.AssessedMethodData::getLocation);
		List<PrioritizableTest> orderedTests = getOrderedTests(changedMethods, partitionsQueryParams, commit,
				includeExecuted, methodLocations);

		TestSuggestions.TestSuggestionSavings savings = computeTestStats(orderedTests, partitionsQueryParams, commit);
		return new TestSuggestions(true, commit, CollectionUtils.map(orderedTests,
				test -> new TestSuggestions.ImpactedTest(test.getRank(), test.getPartition(), test.getUniformPath(),
						test.getDurationInMs().orElse(null),
						Iterables.getOnlyElement(test.getSelectionReasons()), test.getNumberOfAdditionallyCoveredMethods())),
				savings);
	}

	/**
	 * Steps run in a set order: resolve ids, map tests to methods, build bit-set tests, collect
	 * last-change times, find tests already passed, optionally filter, then rank. The
	 * executed-test set is computed even when includeExecuted is true, although it is then not
	 * used for filtering.
	 */
	private List<PrioritizableTest> getOrderedTests(List<AssessedTgaData.AssessedMethodData> changedMethods,
			TiaPartitionsQueryParams partitionsQueryParams, CommitDescriptor commit, boolean includeExecuted,
			List<MethodLocation> methodLocations) throws StorageException, InterruptedException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		// The mappings for all affected files are fetched in one call and reused both for the id
		// set here and for the last-change lookup.
		MethodIdMap allMappings = methodIdIndex.getAllMappingsFor(CollectionUtils.map(methodLocations, MethodLocation::getUniformPath));
		// Locations without an id are dropped, and methods sharing an id collapse into one set
		// entry.
		Set<MethodId> methodIds = CollectionUtils.map(methodLocations, allMappings::getMethodId).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping =
				computeTestToMethodsMapping(partitionsQueryParams, methodIds, historyAccessOption);
		// The same indexer instance is used to build each test's bit set and to seed the
		// prioritization data, so the bits and the strategy refer to the same method set.
		MethodsToTestIndexer methodsToTestIndexer = new MethodsToTestIndexer(methodIds);
		Set<PrioritizableTest> prioritizableTests = buildPrioritizableTests(testsToMethodsMapping, methodsToTestIndexer);
		Map<MethodId, Long> methodIdToLastChanged = buildMethodLastChangedLookup(changedMethods, allMappings);
		Set<PartitionAndPath> executedTests = getExecutedTests(historyAccessOption, testsToMethodsMapping, methodIdToLastChanged);
		// For example, a test that passed after every covered method last changed is removed here.
		// A test covering a method changed after its passing run stays in the list.
		if (!includeExecuted) {
			prioritizableTests
					.removeIf(test -> executedTests.contains(getPartitionAndPath(test)));
		}
		return orderTests(methodsToTestIndexer, prioritizableTests, commit);
	}

	/**
	 * Rebuilds the key from partition and path string so it can be compared with the
	 * PartitionAndPath keys collected by getExecutedTests.
	 */
	private static PartitionAndPath getPartitionAndPath(PrioritizableTest test) {
		return new PartitionAndPath(test.getPartition(), test.getUniformPathString());
	}

	/**
	 * Each call creates a fresh data retriever bound to the commit and a dummy progress callback,
	 * then always applies ADDITIONAL_CHANGE_COVERAGE_PER_TIME to the whole test set.
	 */
	private List<PrioritizableTest> orderTests(MethodsToTestIndexer methodsToTestIndexer,
			Set<PrioritizableTest> prioritizableTests, CommitDescriptor commit) throws StorageException, InterruptedException {
		TestDataRetriever dataRetriever = new TestDataRetriever(getProjectStorageSystem(), commit);
		TestPrioritizationData testPrioritizationData = new TestPrioritizationData(
				prioritizableTests,
				methodsToTestIndexer,
				null
		);

		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				testPrioritizationData, JobProgressCallback.dummy(), ETestPrioritizationStrategy.ADDITIONAL_CHANGE_COVERAGE_PER_TIME);
		return prioritizationStrategy.orderTests(prioritizableTests, null);
	}

	/**
	 * A changed method whose location has no id is stored under a null key, which HashMap accepts.
	 * If two changed methods resolve to the same id, the later one in the list overwrites the
	 * earlier one.
	 */
	private static Map<MethodId, Long> buildMethodLastChangedLookup(List<AssessedTgaData.AssessedMethodData> changedMethods,
			MethodIdMap allMappings) {
		Map<MethodId, Long> methodIdToLastChanged = new HashMap<>();
		for (AssessedTgaData.AssessedMethodData method : changedMethods) {
			MethodLocation methodLocation = method.getLocation();
			methodIdToLastChanged.put(allMappings.getMethodId(methodLocation), method.getLastChangeTimestamp());
		}
		return methodIdToLastChanged;
	}

	/**
	 * The index returns one entry per requested key, possibly null, and null entries are skipped.
	 * Only PASSED executions can mark a test as executed. Failed or other results leave the test
	 * eligible.
	 */
	private Set<PartitionAndPath> getExecutedTests(HistoryAccessOption historyAccessOption, SetMap<PartitionAndPath, MethodId> testsToMethodsMapping, Map<MethodId, Long> methodIdToLastChanged) throws StorageException {
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);

		List<@Nullable TestExecutionWithPartition> testExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(
						new ArrayList<>(testsToMethodsMapping.getKeys()));
		Set<PartitionAndPath> executedTests = new HashSet<>();

		for (TestExecutionWithPartition execution : testExecutions) {
			if (execution != null) {
				if (execution.getTestExecution().getResult() == ETestExecutionResult.PASSED) {
					long executionTimestamp = execution.getCommit().getTimestamp();
					PartitionAndPath testPartitionAndPath = execution.getPartitionAndPath();
					Set<MethodId> methodsCoveredByTest = testsToMethodsMapping.getCollection(testPartitionAndPath);
					// Each test key came from the mapping's own keys, so its covered-method set is
					// expected to be present.
					CCSMAssert.isNotNull(methodsCoveredByTest, "Test " + testPartitionAndPath + " has no methods covered by "
									+ execution.getCommit() + "!");
					boolean hasChangedAfterExecution = false;
					for (MethodId methodId : methodsCoveredByTest) {
						// The comparison is strict. If a method changed at 2000 and the test
						// passed on a commit at 1500, then 2000 > 1500 and the test is kept. If
						// the method changed at 1000, the test counts as executed. Ids missing
						// from the lookup default to 0 and never count as changed.
						if (methodIdToLastChanged.getOrDefault(methodId, 0L) > executionTimestamp) {
							hasChangedAfterExecution = true;
							break;
						}
					}
					if (!hasChangedAfterExecution) {
						executedTests.add(testPartitionAndPath);
					}
				}
			}
		}
		return executedTests;
	}

	private boolean hasAnyTestwiseCoverage(CommitDescriptor commit) throws StorageException {
		CoverageUnitToMethodsMapIndex methodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				HistoryAccessOption.readCommit(commit));
		// Any partition at all counts as coverage, independent of which partitions the caller
		// asked for.
		return !methodsMapIndex.getPartitions().isEmpty();
	}

	private static Set<PrioritizableTest> buildPrioritizableTests(SetMap<PartitionAndPath, MethodId> testsToMethodsMapping,
			MethodsToTestIndexer methodsToTestIndexer) {
		Set<PrioritizableTest> prioritizableTests = new HashSet<>();

		// Each test key yields one PrioritizableTest with reason COVERS_RELEVANT_METHODS. Its bit
		// set holds only the changed methods this test covers.
		for (Map.Entry<PartitionAndPath, Set<MethodId>> test : testsToMethodsMapping.entrySet()) {
			PrioritizableTest prioritizableTest = new PrioritizableTest(test.getKey().toUniformPath(),
					ETestSelectionReason.COVERS_RELEVANT_METHODS,
					test.getKey().getPartition(),
					methodsToTestIndexer.convertMethodsToBitSet(test.getValue()));
			prioritizableTests.add(prioritizableTest);
		}

		return prioritizableTests;
	}

	private SetMap<PartitionAndPath, MethodId> computeTestToMethodsMapping(TiaPartitionsQueryParams partitionInfo,
			Set<MethodId> methodIds, HistoryAccessOption historyAccessOptionOfLastCommit)
			throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(
				CoverageUnitToMethodsMapIndex.class,
				historyAccessOptionOfLastCommit);
		Map<MethodId, PartitionedTestSet> testsList = ImpactedTestUtils.computeMethodToTestsMapping(
				testsToMethodsMapIndex, partitionInfo, methodIds);
		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping = new SetMap<>();
		// Inverts method→tests into test→methods. For example, m1→{a, b} and m2→{b} become a→{m1}
		// and b→{m1, m2}.
		testsList.forEach((methodId, tests) -> {
			for (PartitionAndPath test : tests) {
				testsToMethodsMapping.add(test, methodId);
			}
		});
		return testsToMethodsMapping;
	}

	private TestSuggestions.TestSuggestionSavings computeTestStats(List<PrioritizableTest> impactedTests, TiaPartitionsQueryParams partitionsQueryParams, CommitDescriptor commit)
			throws StorageException {
		long impactedTestsTotalRuntimeInMs = 0;
		for (PrioritizableTest test : impactedTests) {
			// A test without a known duration adds 0, so the impacted runtime can be lower than
			// the real one.
			impactedTestsTotalRuntimeInMs += test.getDurationInMs().orElse(0L);
		}

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		CoverageUnitToMethodsMapIndex methodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);

		Set<String> partitions = new HashSet<>(methodsMapIndex.getPartitions());
		// For example, coverage partitions {unit, ui} and requested partitions {ui, e2e} give
		// {ui}. With all partitions requested, both unit and ui are kept.
		if (!partitionsQueryParams.isAllPartitions()) {
			partitions = CollectionUtils.intersectionSet(partitions, partitionsQueryParams.getPartitions());
		}

		UniformPath uniformPath = UniformPath.testExecutionRoot();
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), partitions, getProjectStorageSystem(), getGlobalStorageSystem(), getUser(), false);
		MetricDirectoryEntry metricDirectoryEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				historyAccessOption);

		if(metricDirectoryEntry == null){
			// Without a test-execution metric entry for these partitions there are no totals, so
			// no savings are reported.
			return null;
		} else {
			MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();
			// Count is read as a Double and truncated to int. Duration is multiplied by 1000 and
			// rounded, so 12.3456 becomes 12346 ms.
			int allTestsCount = (int) (double) metricDirectoryEntry.getValue(schema, "Count", Double.class);
			long allTestsTotalRuntimeInMs = Math.round((double) metricDirectoryEntry.getValue(schema,
					"Duration", Double.class) * 1000);
			return new TestSuggestions.TestSuggestionSavings(
					impactedTests.size(),
					allTestsCount,
					impactedTestsTotalRuntimeInMs,
					allTestsTotalRuntimeInMs
			);
		}
	}
}
