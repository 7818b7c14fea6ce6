package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.external.tests.TestMetricsManager;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Updates the test metrics for added, changed and deleted test implementations and test executions.
 * <p>
 * In addition a metric is stored for each test execution for the test implementation which it is linked to. The path
 * of this metric is the concatenation of the uniform paths of the test implementation and the test execution,
 * prefixed with the partition of the test execution.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestMetricsSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The partition which contains partial test metrics for the implementation. */
	public static final String IMPLEMENTATION_PARTITION = "-implementation-";

	private TestMetricsManager testMetricsManager;
	private TestMetricsManager testExecutionMetricsManager;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "test-execution-metrics")
	private MetricsIndex testExecutionMetricsIndex;

	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta keyDeltaTestImplementations;

	@DeltaSource(TestExecutionIndex.class)
	private TestExecutionIndexDelta keyDeltaTestExecutions;

	/** All test executions which are added or changed. */
	private List<PartitionAndPath> testExecutionsUpdated;

	/** List of all test executions which are deleted in the current commit. */
	private List<PartitionAndPath> deletedTestExecutionPartitionAndPaths;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestLinksIndex testLinksIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestLinksIndex previousTestLinksIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestImplementationPathToExecutionPathIndex previousTestImplementationPathToExecutionPathIndex;

	@Override
	public void execute() throws StorageException {
		// Both managers write to the same test-execution metrics index. The first holds metrics
		// keyed by implementation path (or implementation plus execution path), and the second
		// holds metrics keyed by the partitioned execution path alone.
		testMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		testExecutionMetricsManager = new TestMetricsManager(testExecutionMetricsIndex);
		// The added or changed list is captured once here. The builders below rely on its order
		// matching the lookup results index by index.
		testExecutionsUpdated = keyDeltaTestExecutions.getAddedOrChangedPartitionsAndPaths();
		deletedTestExecutionPartitionAndPaths = keyDeltaTestExecutions.getDeletedPartitionsAndPaths();
		// Additions run before deletions. A path deleted in this delta therefore ends up without
		// metrics, even if it was also written above.
		processAdditionsAndChanges();
		processDeletions();
	}

	// Each kind of metric is recomputed only when its own delta is non-empty. An empty delta
	// writes nothing.
	private void processAdditionsAndChanges() throws StorageException {
		if (!keyDeltaTestImplementations.isEmpty()) {
			calculateAndStoreTestCountMetric();
		}
		if (!keyDeltaTestExecutions.isEmpty()) {
			calculateAndStoreTestExecutionMetrics();
		}
	}

	/** Add the test implementations and stores them as metric. */
	private void calculateAndStoreTestCountMetric() throws StorageException {
		List<String> addedOrChangedTests = keyDeltaTestImplementations.getAddedOrChangedKeysAsStrings();

		// Each implementation path is moved into the implementation partition. For example,
		// "type/a/Test" becomes "type/-implementation-/a/Test", with the partition segment
		// escaped.
		List<String> testImplementationEntries = CollectionUtils.map(addedOrChangedTests,
				test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test));
		testMetricsManager.calculateAndStoreTestCountMetric(testImplementationEntries);
	}

	/** Adds the added or changed test executions to the metrics index. */
	private void calculateAndStoreTestExecutionMetrics() throws StorageException {
		// The result is positional: entry i belongs to testExecutionsUpdated entry i. A null entry
		// means no execution was found for that key.
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionsUpdated);
		Set<String> testExecutionsPaths = CollectionUtils.mapToSet(testExecutionsUpdated,
				PartitionAndPath::getUniformPath);

		// Links are looked up by uniform path only. An execution present in several partitions
		// therefore shares one link entry.
		Map<String, TestLinks> testExecutionPathsToImplementationLinks = getTestLinks(testExecutionsPaths,
				testLinksIndex);

		PairList<String, TestExecution> testImplementationPathsAndExecutions = buildTestImplementationMetricPaths(
				addedOrChangedTestExecutions, testExecutionPathsToImplementationLinks);

		PairList<String, TestExecution> testExecutionPathsAndExecutions = buildTestExecutionMetricPaths(
				addedOrChangedTestExecutions);

		testMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testImplementationPathsAndExecutions);

		// The test execution paths also get stored as test count metrics.
		testExecutionMetricsManager.calculateAndStoreTestCountMetric(testExecutionPathsAndExecutions.getFirstList());
		testExecutionMetricsManager.calculateAndStoreTestExecutionMetrics(getSchedulingCommit(),
				testExecutionPathsAndExecutions);
	}

	private static Map<String, TestLinks> getTestLinks(Set<String> testExecutionsPaths, TestLinksIndex testLinksIndex)
			throws StorageException {
		List<String> testExecutionsPathsList = new ArrayList<>(testExecutionsPaths);
		List<TestLinks> testLinksForAddedOrChangedExecutions = testLinksIndex.getTestLinks(testExecutionsPathsList);
		// This zip assumes getTestLinks returns one result per requested path, in request order.
		// Entries with no links are then mapped to null.
		return CollectionUtils.zipAsMap(testExecutionsPathsList, testLinksForAddedOrChangedExecutions);
	}

	private @NonNull PairList<String, TestExecution> buildTestImplementationMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions,
			Map<String, TestLinks> testExecutionPathsToImplementationLinks) {

		PairList<String, TestExecution> testImplementationPathsAndExecutions = new PairList<>();
		// The loop goes by index rather than for-each, so a null result can be reported against
		// the key at the same position.
		for (int i = 0; i < addedOrChangedTestExecutions.size(); i++) {
			TestExecutionWithPartition testExecution = addedOrChangedTestExecutions.get(i);
			if (testExecution == null) {
				logErrorForMissingTestExecution(testExecutionsUpdated.get(i));
			} else {
				String testMetricPath = calculateTestMetricPath(testExecutionPathsToImplementationLinks,
						testExecution.getPartition(), testExecution.getTestExecution().getUniformPath());
				// testMetricPath is null if no test implementation was found
				if (testMetricPath != null) {
					testImplementationPathsAndExecutions.add(testMetricPath, testExecution.getTestExecution());
				}
			}
		}
		return testImplementationPathsAndExecutions;
	}

	private @NonNull PairList<String, TestExecution> buildTestExecutionMetricPaths(
			List<TestExecutionWithPartition> addedOrChangedTestExecutions) {

		PairList<String, TestExecution> testExecutionPathsAndExecutions = new PairList<>();
		for (int i = 0; i < addedOrChangedTestExecutions.size(); i++) {
			TestExecutionWithPartition testExecution = addedOrChangedTestExecutions.get(i);
			if (testExecution == null) {
				logErrorForMissingTestExecution(testExecutionsUpdated.get(i));
			} else {
				String testExecutionMetricPath = getPartitionedPath(testExecution.getPartitionAndPath());
				testExecutionPathsAndExecutions.add(testExecutionMetricPath, testExecution.getTestExecution());
			}
		}
		return testExecutionPathsAndExecutions;
	}

	/**
	 * @param partitionAndPath
	 *            The test path with the partition.
	 * @return The test path with the partition inserted as partition prefix.
	 */
	private static @NonNull String getPartitionedPath(PartitionAndPath partitionAndPath) {
		return getPartitionedPath(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
	}

	/**
	 * Constructs a path for the metrics index that uses the given partition as a partition prefix for the full path.
	 * The escaped partition is inserted as a segment directly after the first segment (the type) of the path.
	 */
	public static @NonNull String getPartitionedPath(String partition, String path) {
		// The first segment is treated as the type. For example, with path "tests/a/b" and
		// partition "p", this yields "tests/<escaped p>/a/b".
		String type = StringUtils.getFirstPart(path, UniformPathUtils.SEPARATOR);
		String pathWithoutType = StringUtils.stripPrefix(StringUtils.stripPrefix(path, type), UniformPathUtils.SEPARATOR);
		// If we would do the escaping after constructing new uniform path, the separators would be escaped away
		String prefix = type + UniformPathUtils.SEPARATOR + UniformPath.escapeSegment(partition);
		// A path made of the type alone leaves pathWithoutType empty. The trailing separator is
		// stripped so that "tests" becomes "tests/<escaped p>".
		return StringUtils
				.stripSuffix(prefix + UniformPathUtils.SEPARATOR + pathWithoutType, UniformPathUtils.SEPARATOR);
	}

	private static String calculateTestMetricPath(Map<String, TestLinks> testExecutionPathsToImplementationLinks,
			String partition, String uniformPath) {
		TestLinks testLinks = testExecutionPathsToImplementationLinks.get(uniformPath);

		if (testLinks == null) {
			// A missing TestLinks entry is expected for merge commits, where a test execution may be added and
			// deleted again in the same commit, so that its link was never persisted.
			LOGGER.debug(
					"No test links found for '{}'. This is expected in merge commits where the "
							+ "TestExecutionMerger adds a test execution that the AnalysisReportPersister "
							+ "then deletes in the same commit, so the link was never persisted.",
					uniformPath);
			return null;
		}

		String testImplementationPath = testLinks.getTestImplementation();
		if (testImplementationPath != null) {
			// The metric path is the implementation path followed by the execution path, with the
			// partition inserted after the implementation path's type segment.
			return getPartitionedPath(partition, testImplementationPath + UniformPathUtils.SEPARATOR + uniformPath);
		}
		return null;
	}

	/**
	 * Deletes the metrics of the test implementations and test executions that have been removed in the current
	 * delta. The test links of the previous revision are used to determine the metric paths of the deleted test
	 * executions and of the executions of the deleted test implementations in all their partitions.
	 */
	private void processDeletions() throws StorageException {
		List<String> deletedTestImplementations = keyDeltaTestImplementations.getDeletedKeysAsStrings();
		// The previous-revision indexes are used because the links and mappings of deleted items
		// may already be gone in the current revision.
		Set<String> executionPathsForDeletedImplementations = previousTestImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(deletedTestImplementations);

		Set<String> testExecutionsPaths = CollectionUtils.mapToSet(deletedTestExecutionPartitionAndPaths,
				PartitionAndPath::getUniformPath);
		// A single lookup covers both directly deleted executions and executions of deleted
		// implementations.
		Map<String, TestLinks> testLinksMap = getTestLinks(
				CollectionUtils.unionSet(testExecutionsPaths, executionPathsForDeletedImplementations),
				previousTestLinksIndex);

		List<PartitionAndPath> testPartitionAndPathsToRemove = getPartitionsAndPathToRemove(
				executionPathsForDeletedImplementations, testLinksMap);

		// The union removes duplicates when an execution was deleted and its implementation was
		// also deleted.
		List<String> testImplementationWithExecutionPaths = CollectionUtils
				.unionSet(deletedTestExecutionPartitionAndPaths, testPartitionAndPathsToRemove).stream()
				.map(testExecutionPartitionAndPath -> calculateTestMetricPath(testLinksMap,
						testExecutionPartitionAndPath.getPartition(), testExecutionPartitionAndPath.getUniformPath()))
				.filter(Objects::nonNull).collect(Collectors.toList());

		testMetricsManager.deleteMetricsForDeletedKeys(
				CollectionUtils.map(deletedTestImplementations, test -> getPartitionedPath(IMPLEMENTATION_PARTITION, test)));
		testMetricsManager.deleteMetricsForDeletedExecutions(testImplementationWithExecutionPaths);

		List<String> testExecutions = CollectionUtils.map(deletedTestExecutionPartitionAndPaths,
				TestMetricsSynchronizer::getPartitionedPath);
		testExecutionMetricsManager.deleteMetricsForDeletedKeys(testExecutions);
		// Execution metrics are keyed only by their partitioned path, so the same list serves both
		// count and execution deletion.
		testExecutionMetricsManager.deleteMetricsForDeletedExecutions(testExecutions);
	}

	private static @NonNull List<PartitionAndPath> getPartitionsAndPathToRemove(
			Set<String> executionPathsForDeletedImplementations, Map<String, TestLinks> testLinksMap) {
		List<PartitionAndPath> testPartitionAndPathsToRemove = new ArrayList<>();
		for (String executionPathsForDeletedImplementation : executionPathsForDeletedImplementations) {
			TestLinks testLinks = testLinksMap.get(executionPathsForDeletedImplementation);
			if (testLinks == null) {
				LOGGER.error("No test links found for '{}'. TestImplementationPathToExecutionPathIndex "
						+ "still references this execution, but its TestLinksIndex entry is already gone. "
						+ "TestLinksSynchronizer should have removed that reference when it moved the "
						+ "execution's implementation link (TS-30050, TS-45168).",
						executionPathsForDeletedImplementation);
				continue;
			}

			// An execution of a deleted implementation may exist in several partitions. Each
			// partition carries its own metric path, so each must be removed.
			for (String partition : testLinks.getPartitions()) {
				testPartitionAndPathsToRemove
						.add(new PartitionAndPath(partition, executionPathsForDeletedImplementation));
			}
		}
		return testPartitionAndPathsToRemove;
	}

	private static void logErrorForMissingTestExecution(PartitionAndPath pathForMissingTestExecution) {
		LOGGER.error(
				"Encountered added or changed test execution with null value for path and partition '{}'. "
						+ "This is unexpected since all added or changed test executions should exist in the "
						+ "TestExecutionIndex. Skipping the test execution.",
				pathForMissingTestExecution);
	}

}
