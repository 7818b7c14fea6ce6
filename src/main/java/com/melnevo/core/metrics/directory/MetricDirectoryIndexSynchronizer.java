package com.melnevo.core.metrics.directory;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.metrics.MetricsIndex;

/** Synchronizes the metric directory with the code metric values that the analyses store per file. */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class MetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** The code metric values of the files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metrics")
	private MetricsIndex metricsIndex;

	/** The changes of the code metric values. */
	@DeltaSource.Named(index = MetricsIndex.class, name = "metrics")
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
