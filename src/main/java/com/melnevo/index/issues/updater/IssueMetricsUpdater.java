package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.configuration.WorkItemCoreConfiguration;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.wia.EWorkItemType;
import com.melnevo.wia.MelnevoIssueId;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes the metrics of the spec items (the values of their unmanaged keys, e.g. the numbers of code and test
 * references) into the work item metrics index, one partition per key, at the spec items' uniform paths.
 */
public class IssueMetricsUpdater extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SpecItemUnmanagedKeysHistoryIndex unmanagedKeysIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = WorkItemCoreConfiguration.METRICS_INDEX_NAME)
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws Exception {
		Map<String, PairList<String, Double>> valuesByMetric = new HashMap<>();
		for (Pair<String, HashMap<String, String>> entry : unmanagedKeysIndex.getAllEntries()) {
			String uniformPath = MelnevoIssueId.fromInternalId(entry.getFirst())
					.computeUniformPath(EWorkItemType.SPEC_ITEM).toString();
			entry.getSecond().forEach((metric, value) -> valuesByMetric.computeIfAbsent(metric, key -> new PairList<>())
					.add(uniformPath, Double.valueOf(value)));
		}
		for (Map.Entry<String, PairList<String, Double>> metric : valuesByMetric.entrySet()) {
			metricsIndex.setMetricValues(metric.getValue(), metric.getKey());
		}
	}
}
