/*
 * Gives the metric directory synchronizer base the "work-item-metrics" metrics index and its key
 * delta through the two overridden getters. This class adds nothing beyond those two getters.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;

/**
 * Synchronizes the metric directory index with the work item metrics.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class WorkItemMetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	// The index and the delta carry the same name, so the delta belongs to the same named metrics
	// index that is read.
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "work-item-metrics")
	private MetricsIndex metricsIndex;

	@DeltaSource.Named(index = MetricsIndex.class, name = "work-item-metrics")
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
