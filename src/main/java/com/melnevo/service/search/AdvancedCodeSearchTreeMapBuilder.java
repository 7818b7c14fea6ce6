package com.melnevo.service.search;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.AdvancedCodeSearchService.CodeSearchMatchResult;

/**
 * Builds the treemap of an advanced code search: files are colored by the number of matches of the search term (from
 * the already computed match list), white for files without match.
 */
public class AdvancedCodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	private final String searchTerm;

	private final boolean isColorGradationActive;

	/** The number of matches per file. */
	private final CounterSet<String> matchesByPath = new CounterSet<>();

	/** The number of matches of each treemap entry, filled when the entries are prepared. */
	private Map<String, Integer> matchCountByUniformPath = new HashMap<>();

	/** The largest number of matches of an entry (the upper end of the color range). */
	private double colorMetricMaxValue;

	private @Nullable FilteredTreeMapWrapper treemapWrapper;

	/**
	 * Constructor.
	 *
	 * @param tokenIndex the index of the file contents the matches were found in (the match list already holds all
	 *                   matches, so it is not read again)
	 */
	public AdvancedCodeSearchTreeMapBuilder(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, int colorMetricIndex, @Nullable Object colorMetricDefaultValue, Color baseColor,
			String searchTerm, TokenElementIndex tokenIndex, boolean isColorGradationActive,
			List<CodeSearchMatchResult> matches) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, new MetricTreemapBuilderParameters(
				includePattern, excludePattern, colorMetricIndex, colorMetricDefaultValue, baseColor));
		this.searchTerm = searchTerm;
		this.isColorGradationActive = isColorGradationActive;
		for (CodeSearchMatchResult match : matches) {
			matchesByPath.inc(match.getUniformPath());
		}
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "Not found", Color.WHITE);
		}
		String text = "Matches " + searchTerm + " " + matchCount + " times";
		if (isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, text, determineColorForNumber(matchCount));
		}
		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, text, Color.BLUE);
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		return new Pair<>(0.0, colorMetricMaxValue);
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) {
		colorMetricMaxValue = 0;
		matchCountByUniformPath = new HashMap<>(entries.size());
		int overallFiles = (int) entries.stream().mapToDouble(entry -> entry.getDoubleValue(0)).sum();
		int affectedLoc = 0;
		int overallHits = 0;
		List<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			String path = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
			int matches = matchesByPath.getValue(path);
			if (matches > 0) {
				affectedPaths.add(entry.getUniformPath());
				affectedLoc += (int) entry.getDoubleValue(1);
			}
			overallHits += matches;
			matchCountByUniformPath.put(entry.getUniformPath(), matches);
			colorMetricMaxValue = Math.max(matches, colorMetricMaxValue);
		}
		treemapWrapper = new FilteredTreeMapWrapper(new ArrayList<>(affectedPaths), null, overallFiles, affectedLoc,
				affectedPaths.size(), overallHits);
	}

	/** Builds the treemap of the path and returns it with the statistics of the matches. */
	public FilteredTreeMapWrapper getWrapper(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		TreeMapNode treemap = buildTreeMap(uniformPath);
		FilteredTreeMapWrapper wrapper = treemapWrapper;
		if (wrapper == null) {
			wrapper = new FilteredTreeMapWrapper(new ArrayList<>(), null, 0, 0, 0, 0);
		}
		wrapper.setTreemap(treemap);
		return wrapper;
	}
}
