package com.melnevo.index.resource;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;

/** Synchronizes the metric directory with the metric values of the process artifacts. */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ProcessArtifactMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** The metric values of the process artifacts. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "process-metrics")
	private MetricsIndex metricsIndex;

	/** The changes of the metric values of the process artifacts. */
	@DeltaSource.Named(index = MetricsIndex.class, name = "process-metrics")
	private KeyDelta metricsDelta;

	@Override
	protected MetricsIndex getMetricsIndex() {
		return metricsIndex;
	}

	@Override
	protected KeyDelta getMetricsDelta() {
		return metricsDelta;
	}
}
