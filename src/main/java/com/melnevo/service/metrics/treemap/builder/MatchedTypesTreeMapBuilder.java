package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.Set;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

/**
 * Builds a metric treemap in which the files matched by an architecture component are colored in (by the color
 * metric), and all other files are white.
 */
public class MatchedTypesTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The paths of the matched files. */
	private final Set<String> matchedTypes;

	/** Constructor. */
	public MatchedTypesTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, MetricTreemapBuilderParameters parameters,
			Set<String> matchedTypes) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
		this.matchedTypes = matchedTypes;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String path = entry.getUniformPath();
		double area = entry.getDoubleValue(areaMetricIndex);
		if (!matchedTypes.contains(path)
				&& !matchedTypes.contains(ArchitectureMetricsUtils.removeArchitecturePathPrefix(path))) {
			return new TreeMapNode(path, area, "Not matched", Color.WHITE);
		}
		return new TreeMapNode(path, area, String.valueOf(getColorMetricValue(entry)), determineColor(entry));
	}
}
