package com.melnevo.service.metrics.treemap.builder;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

/**
 * Builds the treemap of a metric: the area of a file is the value of its area metric, its color is given by its color
 * metric.
 */
public class MetricTreemapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** Constructor. */
	public MetricTreemapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				String.valueOf(getColorMetricValue(entry)), determineColor(entry));
	}
}
