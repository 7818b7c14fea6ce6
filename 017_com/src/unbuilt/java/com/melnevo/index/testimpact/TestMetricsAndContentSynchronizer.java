package com.melnevo.index.testimpact;

import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.external.update.TokenElementIndexesUpdater;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.core.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A Processor that synchronizes the test execution metrics and content indexes with the delta of a
 * {@link TestExecutionIndex}.
 */

@ASolmeRioProcessor
public class TestMetricsAndContentSynchronizer extends SolmeRioProcessorBase {

	/** The commit at which metrics are stored. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** The extracted element history index */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	/** The extracted test execution metrics */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index")
	public MetricsIndex testExecutionMetricsIndex;

	/** Where to dump the test execution content */
	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index")
	public TokenElementIndex testExecutionContentIndex;

	/** The index to read the test details from. */
	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "r-index")
	public TestDetailsIndex testDetailsIndex;

	/** The test execution index */
	private TestExecutionIndex testExecutionIndex;

	/** The delta on the tests. */
	private KeyDelta keyDelta;

	/** Sets the test execution index and the delta on the tests. */
	@ASolmeRioParameter(name = "test-executions", minOccurrences = 1, maxOccurrences = 1)
	public void setTestExecutionIndex(
			@ASolmeRioAttribute(name = "r-index") TestExecutionIndex testExecutionIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta keyDelta) {
		this.testExecutionIndex = testExecutionIndex;
		this.keyDelta = keyDelta;
	}

	@Override
	public Void process() throws SolmeRioException {
		// Additions run before deletions; deleted metrics are also removed inside the addition
		// step, and the second removal in the deletion step targets the same keys.
		processAdditionsAndChanges();
		processDeletions();
		return null;
	}

	private void processAdditionsAndChanges() throws SolmeRioException {

		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = calculateAndStoreTestExecutionMetrics();

		new TokenElementIndexesUpdater(testExecutionContentIndex, elementHistoryIndex)
				.calculateAndStoreAddedOrChangedHistory(commit,
						UniformPathCompatibilityUtil.convertPairList(testExecutionTokenElementInfos));
	}

	/**
	 * Calculates and stores the test execution metrics for the added or changed tests and returns their token element
	 * infos.
	 */
	@SuppressWarnings("deprecation")
	private PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics() throws SolmeRioException {
		// Parsed keys and fetched executions are parallel lists; later steps pair them by position
		// and treat a null execution as a test without a run.
		List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase
				.getPartitionAndPaths(keyDelta.getAddedOrChangedKeysAsStrings());
		List<TestExecutionWithPartition> addedOrChangedTestExecutions = testExecutionIndex
				.getTestsPartitionAndPaths(addedOrChangedTestKeys);

		TestExecutionMetricsManager testExecutionMetricsManager = new TestExecutionMetricsManager(
				testExecutionMetricsIndex);

		// First delete the test execution metrics for deleted test keys.
		testExecutionMetricsManager
				.deleteMetricsForDeletedKeys(PartitionIndexBase
						.getPartitionAndPaths(keyDelta.getDeletedKeysAsStrings()));

		// Tests without an execution get a null entry here; the manager receives them with that
		// null.
		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = testExecutionMetricsManager
				.calculateAndStoreTestExecutionMetrics(commit,
						getPathsAndTestExecutionsWithPartition(addedOrChangedTestKeys, addedOrChangedTestExecutions));

		// Tests that were never executed still get a content entry, so they appear in element
		// history.
		PairList<UniformPath, TokenElementInfo> artificialTestExecutionTokenElementInfos = toArtificialTestDetailsEntries(
				getTestKeysWithoutTestExecution(addedOrChangedTestKeys, addedOrChangedTestExecutions));

		// Appended after the executed tests, so the returned list is not in the order of the delta
		// keys.
		testExecutionTokenElementInfos.addAll(artificialTestExecutionTokenElementInfos);

		return testExecutionTokenElementInfos;
	}

	/**
	 * Merges the given added or changed paths with their corresponding test executions. For keys that haven't been in a
	 * test run, the corresponding test execution is null.
	 */
	private static PairList<UniformPath, TestExecutionWithPartition> getPathsAndTestExecutionsWithPartition(
			List<PartitionAndPath> addedOrChangedTestKeys, List<TestExecutionWithPartition> testExecutions) {
		PairList<UniformPath, TestExecutionWithPartition> pathsAndTestExecutionsWithPartition = new PairList<>(
				addedOrChangedTestKeys.size());
		// Relies on both lists having the same length and order.
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions,
				(partitionAndPath, testExecution) -> pathsAndTestExecutionsWithPartition
						.add(UniformPathCompatibilityUtil.convert(partitionAndPath.getUniformPath()), testExecution));
		return pathsAndTestExecutionsWithPartition;
	}

	/** Creates artificial test execution entries for the given test keys that were never executed. */
	private PairList<UniformPath, TokenElementInfo> toArtificialTestDetailsEntries(
			List<PartitionAndPath> testsWithoutTestExecution) throws StorageException {
		// Entries with no stored details come back as null from the index lookup.
		List<TestDetails> testDetails = testDetailsIndex.getTestDetails(testsWithoutTestExecution);

		PairList<UniformPath, TokenElementInfo> testExecutionTokenElementInfos = new PairList<>(testDetails.size());
		for (TestDetails testDetailInfo : testDetails) {
			if (testDetailInfo == null) {
				continue;
			}
			UniformPath uniformPath = testDetailInfo.toUniformPath();
			// Empty text content so the element exists without execution data.
			testExecutionTokenElementInfos.add(uniformPath, TokenElementInfo.createWithLocalPreprocessing(
					uniformPath.toString(), ELanguage.TEXT, ""));
		}
		return testExecutionTokenElementInfos;
	}

	/**
	 * Determines all keys from the given list of partition and path pairs that have no test execution.
	 */
	private static List<PartitionAndPath> getTestKeysWithoutTestExecution(
			List<PartitionAndPath> addedOrChangedTestKeys, List<TestExecutionWithPartition> testExecutions) {
		List<PartitionAndPath> testsWithoutTestExecution = new ArrayList<>();
		CollectionUtils.forEach(addedOrChangedTestKeys, testExecutions, (testPartitionAndPath, testExecution) -> {
			if (testExecution == null) {
				testsWithoutTestExecution.add(testPartitionAndPath);
			}
		});
		return testsWithoutTestExecution;
	}

	/**
	 * Processes the deletions.
	 */
	private void processDeletions() throws StorageException {
		// The same uniform path may occur in several partitions; distinct avoids removing it
		// twice.
		List<String> deletedTestPaths = PartitionIndexBase.getPartitionAndPaths(keyDelta.getDeletedKeysAsStrings()
				).stream()
				.map(PartitionAndPath::getUniformPath)
				.distinct()
				.collect(Collectors.toList());

		// History and content are keyed by path only, so a deleted key removes the path for all
		// partitions.
		elementHistoryIndex.removeValues(deletedTestPaths);
		testExecutionContentIndex.removeValues(deletedTestPaths);
		// Metrics are keyed by the full partitioned key, so the raw deleted keys are used here.
		testExecutionMetricsIndex.removeKeys(keyDelta.getDeletedKeysAsStrings());
	}

}
