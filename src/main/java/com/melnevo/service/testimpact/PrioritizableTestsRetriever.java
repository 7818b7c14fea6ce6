/*
 * Builds the set of tests that test prioritization ranks, reading several per-project indexes as
 * of the request's end commit. getTestPrioritizationData reads the impacted tests and their impact
 * reasons, gathers the methods changed since the baseline, filters them by path and indexes them.
 * It then turns each impacted test into a PrioritizableTest with a selection reason, adds tests
 * that were added or modified, and can add covering tests that are not impacted. A list of
 * available tests, if given at construction, replaces the implementation index as the source of
 * added or modified tests and narrows every result. The two minimization entry points instead take
 * tests from a query or a given set and index all known method ids.
 */
package com.melnevo.service.testimpact;

import com.google.common.collect.ImmutableSet;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.user.User;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ImpactReason;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.MethodsToTestIndexer;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;

/** Retrieves tests which might be prioritized. */
public class PrioritizableTestsRetriever {

	/**
	 * Partition given to every added or modified test found through the available-tests list, in
	 * place of the partition in the request.
	 */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";

	private final TiaDataRetrieverOptions requestOptions;
	private final TestImplementationIndex testImplementationIndex;
	private final TestExecutionIndex testExecutionIndex;
	private final TestLinksIndex testLinksIndex;
	private final StoredQueryIndex testQueryIndex;
	private final TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;
	private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;
	private final ImpactedTestsIndex impactedTestsIndex;
	/**
	 * Keyed by uniform path string. It is null when no list was given, and every reader treats
	 * null as "do not filter".
	 */
	private final Map<String, TestWithClusterId> testsAvailableForExecution;
	private final TestHistoryIndex testHistoryIndex;
	private final CommitResolvingStorageSystem projectStorageSystem;
	private final GlobalStorageSystem globalStorageSystem;
	private final User user;

	/** Creates an instance of {@link PrioritizableTestsRetriever}. */
	public PrioritizableTestsRetriever(
			TiaDataRetrieverOptions requestOptions, GlobalStorageSystem globalStorageSystem,
			CommitResolvingStorageSystem projectStorageSystem, User user
	) throws StorageException {
		// Passing null leaves testsAvailableForExecution null, so no result is narrowed to an
		// available-tests list.
		this(requestOptions, null, globalStorageSystem, projectStorageSystem, user);
	}

	/**
	 * Creates an instance of {@link PrioritizableTestsRetriever}. @param availableTests If not null, we filter based
	 * on this list.
	 */
	public PrioritizableTestsRetriever(
			TiaDataRetrieverOptions requestOptions, List<TestWithClusterId> availableTests,
			GlobalStorageSystem globalStorageSystem, CommitResolvingStorageSystem projectStorageSystem, User user
	) throws StorageException {
		// Every project index below is opened with this option, so all reads reflect the state at
		// the request's end commit rather than the latest data.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(
				requestOptions.getEndCommit());
		this.requestOptions = requestOptions;
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.user = user;
		testImplementationIndex =
				projectStorageSystem.openProjectIndex(TestImplementationIndex.class, historyAccessOption);
		testExecutionIndex = projectStorageSystem.openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		testLinksIndex = projectStorageSystem.openProjectIndex(TestLinksIndex.class, historyAccessOption);
		testImplementationPathToExecutionPathIndex = projectStorageSystem.openProjectIndex(
				TestImplementationPathToExecutionPathIndex.class, historyAccessOption);
		testsToMethodsMapIndex =
				projectStorageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		impactedTestsIndex = projectStorageSystem.openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);
		// Built once here. Later steps read this map both to find added or changed tests and to
		// drop tests outside the list.
		testsAvailableForExecution = getTestsAvailableForExecution(availableTests);
		testHistoryIndex = projectStorageSystem.openProjectIndex(TestHistoryIndex.class, historyAccessOption);
		// Unlike the other indexes, this one is opened without the end-commit history option.
		testQueryIndex = StoredQueryIndex.openIndex(projectStorageSystem, StoredQueryIndex.EStoredQueryType.TEST);
	}

	/**
	 * Maps the given tests by their uniform path. Returns null if no list of tests is given.
	 */
	private static Map<String, TestWithClusterId> getTestsAvailableForExecution(
			List<TestWithClusterId> testWithClusterIds
	) {
		if (testWithClusterIds == null) {
			return null;
		}
		// Collectors.toMap throws IllegalStateException on duplicate keys. Two given tests with
		// the same uniform path, for example in different partitions, therefore make construction
		// fail.
		return testWithClusterIds.stream()
				.collect(Collectors.toMap(TestWithClusterId::getUniformPath, test -> test));
	}

	/**
	 * Returns tests that were recently added or changed. This assumes that all test executions are linked to test
	 * implementations on upload. I.e. test implementations form the basis for finding all recently added or changed
	 * tests.
	 */
	private Collection<PrioritizableTest> getAddedOrModifiedTests()
			throws StorageException {
		// With a list, changes are found by comparing the given hashes with stored executions.
		// Without one, they are found by comparing implementation change timestamps with execution
		// commit timestamps.
		if (testsAvailableForExecution != null) {
			return getAddedAndModifiedTestsFromList(testsAvailableForExecution);
		}

		return getAddedOrModifiedTestsFromTestImplementationIndex();
	}

	private Set<PrioritizableTest> getAddedOrModifiedTestsFromTestImplementationIndex() throws StorageException {
		Map<UniformPath, TestImplementation> allTestImplementations =
				testImplementationIndex.getAllTestImplementations();

		// Uniform path strings of implementations that are new or changed after the resolved
		// baseline timestamp.
		List<String> addedOrChangedTestImplementations =
				getTestImplementationsAddedOrChangedSinceBaseline(allTestImplementations);

		// we map test implementations to test execution paths
		PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp =
				getTestPartitionAndPathsForImplementations(
						allTestImplementations,
						addedOrChangedTestImplementations);

		// Only tests whose last execution is older than their implementation change survive this
		// step.
		return determineTestsWithoutExecutionSinceLastChange(testExecutionAndLastChangeTimestamp);
	}

	/**
	 * The returned executions are walked pairwise with the timestamps, so the index must answer in
	 * the same order and count as the requested paths. A null entry stands for a test with no
	 * execution.
	 */
	private Set<PrioritizableTest> determineTestsWithoutExecutionSinceLastChange(
			PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp
	) throws StorageException {
		Set<PrioritizableTest> result = new HashSet<>();

		// Based on the mapped test paths, we retrieve their respective executions
		List<TestExecutionWithPartition> relevantTestExecutions =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(
						testExecutionAndLastChangeTimestamp.getFirstList());

		// and check if any of these test executions were executed after the test
		// implementation has changed
		CollectionUtils.forEach(relevantTestExecutions, testExecutionAndLastChangeTimestamp.getSecondList(),
				(testExecution, lastChanged) -> getPrioritizableTest(testExecution, lastChanged)
						.ifPresent(result::add));
		return result;
	}

	/**
	 * Determines whether a test whose implementation has changed more recently than it's last execution more is ignored
	 * or not. If it's added to the prioritizable tests, it is marked as <i>added or modified</i>.
	 */
	private static Optional<PrioritizableTest> getPrioritizableTest(
			TestExecutionWithPartition testExecution,
			Long testImplementationLastChanged
	) {
		// Example: an implementation changed at 2000 with the last execution's commit at 1500 is
		// marked added or modified. With the execution at 2500 it is ignored. A null execution is
		// also ignored, so a test never executed is not picked up here.
		if (testExecution == null ||
				testImplementationLastChanged <= testExecution.getCommit().getTimestamp()) {
			// everything is fine, we ignore these tests
			return Optional.empty();
		}

		// If the test implementation has changed more recently than the test
		// has been executed, we mark
		// the test as added or modified.
		if (testExecution.getTestExecution().getExecutionUnit() != null) {
			// If the execution has an execution unit, that unit's path names the test. Otherwise
			// the execution's own uniform path is used.
			return Optional.of(PrioritizableTest.createForAddedOrModifiedTest(testExecution.getPartition(),
					UniformPathCompatibilityUtil.convert(testExecution.getTestExecution().getExecutionUnit())));
		} else {
			return Optional.of(PrioritizableTest.createForAddedOrModifiedTest(testExecution.getPartition(),
					testExecution.getTestExecution().toUniformPath()));
		}
	}

	private @NonNull PairList<PartitionAndPath, Long> getTestPartitionAndPathsForImplementations(
			Map<UniformPath, TestImplementation> allTestImplementations, List<String> addedOrChangedTests
	)
			throws StorageException {

		// One implementation path can map to several execution paths. This flat list lines up
		// index by index with the test links fetched next.
		List<String> executionPathsForImplementationPaths = new ArrayList<>(
				testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPathsFlat(
						addedOrChangedTests));

		List<TestLinks> testLinks = testLinksIndex.getTestLinks(executionPathsForImplementationPaths);
		PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp = new PairList<>();
		// Each link yields one pair per listed partition that is also a TIA partition. An
		// execution path linked in two requested partitions gives two pairs carrying the same
		// change timestamp.
		CollectionUtils.forEach(executionPathsForImplementationPaths, testLinks, (executionPath, testLink) -> {
			UniformPath implementationPath = UniformPathCompatibilityUtil.convert(testLink.getTestImplementation());
			TestImplementation testImplementation = allTestImplementations.get(implementationPath);
			for (String partition : testLink.getPartitions()) {
				// we only want to consider test executions that are one of the
				// TIA partitions
				if (requestOptions.getPartitions().contains(partition)) {
					testExecutionAndLastChangeTimestamp.add(new PartitionAndPath(partition, executionPath),
							testImplementation.getLastImplementationHashChangedTimestamp());
				}
			}
		});
		return testExecutionAndLastChangeTimestamp;
	}

	private @NonNull List<String> getTestImplementationsAddedOrChangedSinceBaseline(
			Map<UniformPath, TestImplementation> allTestImplementations
	) {
		// Converted to strings because the execution-path mapping index is queried by string
		// paths.
		return ImpactedTestUtils.getTestImplementationsAddedOrChangedSinceBaseline(allTestImplementations,
						requestOptions.getResolvedBaselineTimestamp())
				.stream().map(UniformPath::toString).toList();
	}

	/** Fetch tests from list. */
	private Set<PrioritizableTest> getAddedAndModifiedTestsFromList(
			Map<String, TestWithClusterId> testPathsAvailableForExecution
	) throws StorageException {
		// Filter to already known tests first
		List<PartitionAndPath> testsAvailableForExecution =
				CollectionUtils.map(testPathsAvailableForExecution.values(),
						c -> new PartitionAndPath(c.getPartition(), c.getUniformPath()));

		// Walked pairwise with the requested paths below, so this list must match them in order
		// and count. A null entry means the test has never been executed.
		List<TestExecutionWithPartition> alreadyKnownTestExecutions =
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(
						testsAvailableForExecution);

		Set<PrioritizableTest> result = new HashSet<>();
		CollectionUtils.forEach(testsAvailableForExecution, alreadyKnownTestExecutions,
				(testUniformPathForExecution, existingTestExecution) -> {
					TestWithClusterId testFromRequest =
							testPathsAvailableForExecution.get(testUniformPathForExecution.getUniformPath());
					if (isAddedOrChanged(existingTestExecution, testFromRequest)) {
						// Marked with NEW_TESTS_PARTITION rather than the test's own partition.
						result.add(
								PrioritizableTest.createForAddedOrModifiedTest(NEW_TESTS_PARTITION,
										testFromRequest.toUniformPath()));
					}
				});
		return result;
	}

	private boolean isAddedOrChanged(TestExecutionWithPartition existingTestExecution,
			TestWithClusterId testWithClusterId) {
		boolean isAdded = existingTestExecution == null;
		// A test with no stored execution counts only if added tests are included. A test with an
		// execution counts when its hash differs from the stored one, whatever that flag says.
		return isAdded && requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeAddedTests() ||
				!isAdded && isChangedTest(existingTestExecution, testWithClusterId);
	}


	private static boolean isChangedTest(TestExecutionWithPartition existingTest, TestWithClusterId testFromRequest) {
		// Objects.equals makes two null hashes equal, so such a test is not treated as changed.
		return !Objects.equals(testFromRequest.getHash(), existingTest.getTestExecution().getHash());
	}

	/**
	 * <p>
	 * Returns all tests that have been previously executed, but that aren't impacted. The tests are returned in no
	 * specific order.
	 * </p>
	 */
	private Collection<PrioritizableTest> getNonImpactedTests(Set<PrioritizableTest> impactedTests)
			throws StorageException {
		// Covering tests from every requested partition are labeled COVERS_OTHER. removeAll then
		// drops any that PrioritizableTest equality matches to an impacted test.
		Set<PrioritizableTest> nonImpactedTests =
				retrieveTestForPrioritization(getAllCoveringTests(), ETestSelectionReason.COVERS_OTHER);
		nonImpactedTests.removeAll(impactedTests);
		return nonImpactedTests;
	}

	private List<PartitionAndPath> getAllCoveringTests() throws StorageException {

		List<PartitionAndPath> allTests = testsToMethodsMapIndex.getAllTests(requestOptions.getPartitions());
		// in case a list of available tests is given, we have to filter the tests here. This normally is not a real
		// filter, because the test-executions should
		// only ever contain tests that are contained in this set.
		if (testsAvailableForExecution != null) {
			// Filtering looks only at the uniform path, so a test in any partition is kept if its
			// path is in the available list.
			allTests.removeIf(test -> !this.testsAvailableForExecution.containsKey(test.getUniformPath()));
		}
		return allTests;
	}

	/**
	 * Executes the given {@code query} (and considers only tests matching that query) over the test history store and
	 * returns all tests included (i.e. not discarded) by the query.
	 */
	private List<PartitionAndPath> getCoveringTestsByQuery(String query, Set<String> partitions) throws StorageException,
			QueryParsingException, QueryCompilationException {

		// A null or empty query returns all covering tests in the request's partitions. The
		// partitions argument is not used on this path.
		if (StringUtils.isEmpty(query)) {
			return getAllCoveringTests();
		}

		// Clamps the query time to now. An end commit stamped later than the current clock is
		// queried as of the present. The same value is given as both time bounds.
		long timestamp = Math.min(System.currentTimeMillis(), requestOptions.getEndCommit().getTimestamp());
		QueryableEntityUtils.QueryContext queryContext = new QueryableEntityUtils.QueryContext(projectStorageSystem,
				globalStorageSystem, user, testQueryIndex, timestamp, timestamp,
				requestOptions.getEndCommit().getBranchName(), false);
		// The query runs over the test history index and yields test ids. These are copied to a
		// set and resolved to tests that have coverage in the given partitions.
		Set<String> matchingTestPaths = ImmutableSet.copyOf(QueryEngine.selectIds((IKeyedObjectIndex) testHistoryIndex,
				query, queryContext));
		return testsToMethodsMapIndex.resolveTestsWithCoverage(matchingTestPaths, partitions);
	}

	/**
	 * Converts the given tests to prioritizable tests with the given selection reason.
	 */
	private static Set<PrioritizableTest> retrieveTestForPrioritization(
			List<PartitionAndPath> testUniformPaths,
			ETestSelectionReason testSelectionReason
	) {
		// Duplicate entries collapse into one because the result is a set.
		return CollectionUtils.mapToSet(testUniformPaths,
				test -> retrieveTestForPrioritization(test, testSelectionReason));
	}

	private static PrioritizableTest retrieveTestForPrioritization(
			PartitionAndPath test,
			ETestSelectionReason testSelectionReason
	) {
		return new PrioritizableTest(test.toUniformPath(), testSelectionReason, test.getPartition());
	}

	private static PrioritizableTest retrieveTestForPrioritization(
			PartitionAndPath test,
			Set<MethodId> changedMethodLocations,
			MethodsToTestIndexer methodsToTestIndexer
	) {
		ETestSelectionReason selectionReason;
		// An impacted test whose changed-method set is empty gets COVERS_DELETED. Otherwise it
		// gets COVERS_RELEVANT_METHODS with those methods encoded as a bit set by the shared
		// indexer.
		if (changedMethodLocations.isEmpty()) {
			selectionReason = ETestSelectionReason.COVERS_DELETED;
		} else {
			selectionReason = ETestSelectionReason.COVERS_RELEVANT_METHODS;
		}
		return new PrioritizableTest(test.toUniformPath(), selectionReason, test.getPartition(),
				methodsToTestIndexer.convertMethodsToBitSet(changedMethodLocations));
	}


	private Set<PrioritizableTest> getImpactedTests(Map<PartitionAndPath, ImpactReason> allImpactedTests,
											 MethodsToTestIndexer methodsToTestIndexer)
			throws StorageException {
		Set<PrioritizableTest> impactedTests = new HashSet<>();
		// The branches are checked in order: failure, then skip, then code change. With failed and
		// skipped tests excluded, a failed or skipped test is still taken in if a code change
		// after the baseline impacts it.
		allImpactedTests.forEach((test, impactReason) -> {
			if (impactReason.isFailReason() &&
					requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_FAILED));
			} else if (impactReason.isSkipReason() &&
					requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_SKIPPED));
			} else if (isImpactedByCodeChange(impactReason)) {
				impactedTests.add(retrieveTestForPrioritization(test,
						impactReason.getChangedMethodLocations(requestOptions.getResolvedBaselineTimestamp()),
						methodsToTestIndexer));
			}
		});

		// Added or modified tests join the same set, so a test already present is only kept once
		// under set equality.
		impactedTests.addAll(getAddedOrModifiedTests());

		// Drop tests that are not among the tests available for execution
		impactedTests.removeIf(this::testNoLongerExists);
		// Each returned test is either impacted or added or modified, and belongs to the available
		// list when one was given.
		return impactedTests;
	}

	private boolean isImpactedByCodeChange(ImpactReason impactReason) {
		// Repeats the negation of the failure and skip branches in getImpactedTests. This makes
		// collectMethodsToTest gather methods from the very tests that getImpactedTests classifies
		// by code change.
		return (!impactReason.isFailReason() ||
				!requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeFailedAndSkippedTests()) &&
				(!impactReason.isSkipReason() ||
						!requestOptions.tiaRequestOptions().getTestFilterOptions().isIncludeFailedAndSkippedTests()) &&
				impactReason.isCodeChangeReasonAfter(requestOptions.getResolvedBaselineTimestamp());
	}

	private boolean testNoLongerExists(PrioritizableTest detailsForPrioritization) {
		// When no list was given, no test counts as gone.
		return testsAvailableForExecution != null &&
				!testsAvailableForExecution.containsKey(detailsForPrioritization.getUniformPathString());
	}

	/**
	 * Collects all tests that have to be prioritized.
	 */
	TestPrioritizationData getTestPrioritizationData() throws StorageException {
		// The order of steps matters. The changed methods must be collected and indexed before
		// impacted tests are built, because those tests encode their methods through this indexer.
		Map<PartitionAndPath, ImpactReason> allImpactedTests =
				impactedTestsIndex.getAllImpactedTestsOnPartitions(new ArrayList<>(requestOptions.getPartitions()));

		Set<MethodId> allMethodsToTest = collectMethodsToTest(allImpactedTests);
		// Methods outside the paths allowed by the request options are dropped before indexing, so
		// they never appear in any test's bit set.
		Set<MethodId> filteredMethodsToTest =
				ImpactedTestUtils.filterMethodsContainedInPath(requestOptions, projectStorageSystem, allMethodsToTest);
		MethodsToTestIndexer methodsToTestIndexer = new MethodsToTestIndexer(filteredMethodsToTest);

		Set<PrioritizableTest> impactedTests = getImpactedTests(allImpactedTests, methodsToTestIndexer);

		TiaTestFilterQueryParams testFilterOptions =
				requestOptions.tiaRequestOptions().getTestFilterOptions();
		// Non-impacted tests are added after the impacted set is complete, so that set can be
		// excluded from them.
		if (testFilterOptions.isIncludeNonImpactedTests()) {
			impactedTests.addAll(getNonImpactedTests(
					impactedTests));
		}

		// The available-tests map is passed on as is and may be null.
		return new TestPrioritizationData(impactedTests, methodsToTestIndexer, testsAvailableForExecution);
	}

	/**
	 * Collects all methods changed since the baseline timestamp that impacted tests cover.
	 */
	private Set<MethodId> collectMethodsToTest(Map<PartitionAndPath, ImpactReason> allImpactedTests) {
		Set<MethodId> methodsToTest = new HashSet<>();
		for (ImpactReason impactReason : allImpactedTests.values()) {
			// Uses the same test as the code-change branch of getImpactedTests. Failure and skip
			// reasons contribute methods only when those tests are not included.
			if (isImpactedByCodeChange(impactReason)) {
				methodsToTest.addAll(impactReason.getChangedMethodLocations(requestOptions.getResolvedBaselineTimestamp()));
			}
		}
		return methodsToTest;
	}

	/**
	 * Collects the test prioritization data for use in the test-suite minimization.
	 */
	TestPrioritizationData getTestPrioritizationDataForMinimization(String query, Set<String> partitions)
			throws StorageException, QueryCompilationException, QueryParsingException {
		// Every test from the query is labeled COVERS_RELEVANT_METHODS, whether or not anything
		// changed.
		Set<PrioritizableTest> queriedTests =
				retrieveTestForPrioritization(getCoveringTestsByQuery(query, partitions),
						ETestSelectionReason.COVERS_RELEVANT_METHODS);
		// For minimization the indexer covers every method known to the coverage map, not just
		// changed ones.
		Set<MethodId> methodIds = testsToMethodsMapIndex.getAllMethodIds();
		return new TestPrioritizationData(queriedTests, new MethodsToTestIndexer(methodIds),
				testsAvailableForExecution);
	}


	/**
	 * Collects the test prioritization data for use in the test-suite minimization.
	 */
	TestPrioritizationData getTestPrioritizationDataForMinimization(Set<PartitionAndPath> tests)
			throws StorageException {
		// Only paths that are coverage-unit paths are kept, and any other given test is silently
		// dropped.
		List<PartitionAndPath> coverageUnitTests = tests.stream()
				.filter(test -> TestUniformPathUtils.isCoverageUnitPath(test.getUniformPath())).toList();
		Set<PrioritizableTest> queriedTests =
				retrieveTestForPrioritization(coverageUnitTests, ETestSelectionReason.COVERS_RELEVANT_METHODS);
		// Same indexer setup as the query-based overload, over all method ids in the coverage map.
		Set<MethodId> methodIds = testsToMethodsMapIndex.getAllMethodIds();
		return new TestPrioritizationData(queriedTests, new MethodsToTestIndexer(methodIds),
				testsAvailableForExecution);
	}
}
