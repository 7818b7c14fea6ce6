package com.melnevo.index.external.tests;

import com.melnevo.core.metrics.MetricsIndex;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes the test metrics of tests and test executions into a metrics index (the test execution metrics), by metric
 * path: the test count ({@value TestExecutionIndexes#COUNT_METRIC_PARTITION}, 1 per test) and, per test execution,
 * whether it failed, was skipped, was successful or inconclusive (1 or 0 each), its result as assessment and its
 * duration in seconds. These are the metrics of the test execution metric schema.
 */
public class TestMetricsManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Partition of the metric of inconclusive tests. */
	public static final String INCONCLUSIVE_METRIC_PARTITION = "inconclusive";

	/** The partitions of the metrics of a test execution. */
	private static final List<String> EXECUTION_METRIC_PARTITIONS = List.of(
			TestExecutionIndexes.FAILED_METRIC_PARTITION, TestExecutionIndexes.SKIPPED_METRIC_PARTITION,
			TestExecutionIndexes.SUCCESSFUL_METRIC_PARTITION, INCONCLUSIVE_METRIC_PARTITION,
			TestExecutionIndexes.RESULT_METRIC_PARTITION, TestExecutionIndexes.DURATION_METRIC_PARTITION);

	/** The index the metrics are written to. */
	private final MetricsIndex metricsIndex;

	/** Constructor. */
	public TestMetricsManager(MetricsIndex metricsIndex) {
		this.metricsIndex = metricsIndex;
	}

	/** Stores a test count of 1 for each of the metric paths. */
	public void calculateAndStoreTestCountMetric(List<String> metricPaths) throws StorageException {
		if (metricPaths.isEmpty()) {
			return;
		}
		PairList<String, Double> counts = new PairList<>();
		for (String path : metricPaths) {
			counts.add(path, 1.0);
		}
		metricsIndex.setMetricValues(counts, TestExecutionIndexes.COUNT_METRIC_PARTITION);
	}

	/**
	 * Stores the metrics of the test executions under their metric paths.
	 *
	 * @param commit
	 *            the commit the test executions were recorded for
	 */
	public void calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
			PairList<String, TestExecution> metricPathsAndExecutions) throws StorageException {
		if (metricPathsAndExecutions.isEmpty()) {
			return;
		}
		PairList<String, Double> failed = new PairList<>();
		PairList<String, Double> skipped = new PairList<>();
		PairList<String, Double> successful = new PairList<>();
		PairList<String, Double> inconclusive = new PairList<>();
		PairList<String, Assessment> results = new PairList<>();
		PairList<String, Double> durations = new PairList<>();
		for (int i = 0; i < metricPathsAndExecutions.size(); i++) {
			String path = metricPathsAndExecutions.getFirst(i);
			TestExecution execution = metricPathsAndExecutions.getSecond(i);
			ETestExecutionResult result = execution.getResult();
			failed.add(path, indicator(execution.isFailure()));
			skipped.add(path,
					indicator(result == ETestExecutionResult.SKIPPED || result == ETestExecutionResult.IGNORED));
			successful.add(path, indicator(result == ETestExecutionResult.PASSED));
			inconclusive.add(path, indicator(result == ETestExecutionResult.INCONCLUSIVE));
			if (result == null) {
				results.add(path, new Assessment(ETrafficLightColor.UNKNOWN));
			} else {
				results.add(path, execution.createAssessment());
			}
			durations.add(path, Math.max(0, execution.getDurationSeconds()));
		}
		metricsIndex.setMetricValues(List.of(failed, skipped, successful, inconclusive), List.of(
				TestExecutionIndexes.FAILED_METRIC_PARTITION, TestExecutionIndexes.SKIPPED_METRIC_PARTITION,
				TestExecutionIndexes.SUCCESSFUL_METRIC_PARTITION, INCONCLUSIVE_METRIC_PARTITION));
		metricsIndex.setMetricValues(results, TestExecutionIndexes.RESULT_METRIC_PARTITION);
		metricsIndex.setMetricValues(durations, TestExecutionIndexes.DURATION_METRIC_PARTITION);
		LOGGER.debug("Stored the metrics of {} test executions for {}", metricPathsAndExecutions.size(), commit);
	}

	private static double indicator(boolean condition) {
		if (condition) {
			return 1.0;
		}
		return 0.0;
	}

	/** Deletes the test count of the metric paths. */
	public void deleteMetricsForDeletedKeys(List<String> metricPaths) throws StorageException {
		if (metricPaths.isEmpty()) {
			return;
		}
		metricsIndex.removeEntries(metricPaths, List.of(TestExecutionIndexes.COUNT_METRIC_PARTITION));
	}

	/** Deletes the test execution metrics of the metric paths. */
	public void deleteMetricsForDeletedExecutions(List<String> metricPaths) throws StorageException {
		if (metricPaths.isEmpty()) {
			return;
		}
		metricsIndex.removeEntries(new ArrayList<>(metricPaths), EXECUTION_METRIC_PARTITIONS);
	}
}
