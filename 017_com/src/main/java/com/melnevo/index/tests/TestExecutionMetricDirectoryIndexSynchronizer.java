package com.melnevo.index.tests;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;

/** Keeps test execution test metrics in sync. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestExecutionMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/**
	 * The read access and the delta both use "test-execution-metrics", so the changed keys refer
	 * to this metrics index.
	 */
	@IndexAccess.Named(name = "test-execution-metrics", mode = EIndexAccessMode.READ_ONLY)
	private MetricsIndex metricsIndex;

	@DeltaSource.Named(name = "test-execution-metrics", index = MetricsIndex.class)
	private KeyDelta metricsDelta;

	protected MetricsIndex getMetricsIndex() {
		return metricsIndex;
	}

	protected KeyDelta getMetricsDelta() {
		return metricsDelta;
	}

}
