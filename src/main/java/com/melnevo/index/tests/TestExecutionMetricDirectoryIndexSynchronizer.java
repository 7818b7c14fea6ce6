/*
 * Supplies the metric directory synchronizer base with the test execution metrics index, opened
 * read-only, and with that index's key delta. The step hint asks for input deltas to be merged.
 */
package com.melnevo.index.tests;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;

/** Keeps test execution test metrics in sync. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestExecutionMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	@IndexAccess.Named(name = "test-execution-metrics", mode = EIndexAccessMode.READ_ONLY)
	private MetricsIndex metricsIndex;

	/**
	 * The delta and the index above name the same metrics index, so keys from this delta resolve
	 * in metricsIndex.
	 */
	@DeltaSource.Named(name = "test-execution-metrics", index = MetricsIndex.class)
	private KeyDelta metricsDelta;

	protected MetricsIndex getMetricsIndex() {
		return metricsIndex;
	}

	protected KeyDelta getMetricsDelta() {
		return metricsDelta;
	}

}
