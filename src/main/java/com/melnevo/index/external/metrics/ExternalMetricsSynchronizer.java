package com.melnevo.index.external.metrics;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Keeps the values of the external metrics complete when the code changes: added files get the default value of each
 * external metric (until a value is uploaded for them), and the values of deleted files are removed. External metrics
 * are the metrics whose values are stored in the metrics index under the metric's ID.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ExternalMetricsSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	@Override
	public void execute() throws Exception {
		List<String> addedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		var schema = metricSchemaIndex.getSchema();
		if (schema == null) {
			return;
		}
		var sources = metricSchemaIndex.getMetricSources();
		for (int i = 0; i < sources.size() && i < schema.size(); i++) {
			if (!(sources.get(i) instanceof IndexMetricSource source)) {
				continue;
			}
			String metricId = source.getMetricPartition();
			if (!deletedPaths.isEmpty()) {
				metricsIndex.removeEntries(deletedPaths, metricId);
			}
			setDefaultValues(metricId, (Serializable) schema.getEntry(i).getValueType().getDefaultValue(), addedPaths);
		}
	}

	/** Sets the default value of the metric for those of the paths that have no value yet. */
	private void setDefaultValues(String metricId, Serializable defaultValue, List<String> paths) throws Exception {
		if (paths.isEmpty()) {
			return;
		}
		Map<UniformPath, Object> existing = metricsIndex.getMetricValues(metricId,
				UniformPathCompatibilityUtil.convertCollection(paths));
		PairList<String, Serializable> defaults = new PairList<>();
		for (String path : paths) {
			if (existing.get(UniformPathCompatibilityUtil.convert(path)) == null) {
				defaults.add(path, defaultValue);
			}
		}
		metricsIndex.setMetricValues(defaults, metricId);
	}
}
