/*
 * Builds a tree map in which each resource's area comes from a chosen metric and its color and
 * label come from how many code search hits fall on it. afterEntryPreparation counts the hits per
 * entry and fills the shared match-count map, the maximum and the wrapper. createNode then reads
 * these for each node, and getWrapper attaches the finished tree to the wrapper it returns.
 */
package com.melnevo.service.audit;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.result.SearchHitBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds a tree map that colors resources by how often they are hit by a code search, based on a
 * {@code List<SearchHitBase>}.
 */
public class RegularCodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {
	private final String searchQuery;
	private final boolean isColorGradationActive;
	private final List<SearchHitBase> searchHits;
	/**
	 * Hit count per full uniform path of each entry, rebuilt on every preparation; paths missing
	 * from it count as zero in createNode.
	 */
	private Map<String, Integer> matchCountByUniformPath;
	/**
	 * Largest hit count of any single entry, the upper end of the color range; reset to 0 before
	 * each count.
	 */
	private double colorMetricMaxValue;
	/**
	 * Summary of the last preparation, assigned in afterEntryPreparation; getWrapper expects it to
	 * be set when it attaches the tree.
	 */
	private FilteredTreeMapWrapper treemapWrapper;
	private TreeMapNode treemap;

	public RegularCodeSearchTreeMapBuilder(String searchQuery, IMetricRetrievalStrategy retrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, int colorMetricIndex,
			Object defaultColorMetricValue, Color baseColor,
			boolean isColorGradationActive, List<SearchHitBase> searchHits) {
		// The first two builder parameters are passed as null; only the color metric index,
		// default color value and base color are given.
		super(retrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(null, null, colorMetricIndex, defaultColorMetricValue,
						baseColor));
		this.searchQuery = searchQuery;
		this.isColorGradationActive = isColorGradationActive;
		this.searchHits = searchHits;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry directoryEntry) {
		double areaMetricValue = directoryEntry.getDoubleValue(areaMetricIndex);
		// An empty query returns before the map lookup, so every node is white with this note
		// whatever its hits.
		if (StringUtils.isEmpty(searchQuery)) {
			return new TreeMapNode(directoryEntry.getUniformPath(), areaMetricValue, "No search term.",
					Color.WHITE);
		}

		int matchCount = matchCountByUniformPath.getOrDefault(directoryEntry.getUniformPath(), 0);
		String searchResult = "Not found";
		// Zero hits, including paths absent from the map, give a white node.
		if (matchCount == 0) {
			return new TreeMapNode(directoryEntry.getUniformPath(), areaMetricValue, searchResult,
					Color.WHITE);
		}

		// For query foo and 3 hits the label reads "Matches foo 3 times".
		searchResult = "Matches " + searchQuery + " " + matchCount + " times";
		// With gradation the shade comes from determineColorForNumber for the hit count, against
		// the 0 to colorMetricMaxValue range this class reports; otherwise every hit node is plain
		// blue.
		if (isColorGradationActive) {
			return new TreeMapNode(directoryEntry.getUniformPath(), areaMetricValue, searchResult,
					determineColorForNumber(matchCount));
		}
		return new TreeMapNode(directoryEntry.getUniformPath(), areaMetricValue, searchResult,
				Color.BLUE);
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// Ignores the entries: the range is 0 to the maximum hit count from preparation, e.g. 0 to
		// 5 if the busiest file had 5 hits.
		return new Pair<>(0.0, colorMetricMaxValue);
	}

	/** Creates and returns the wrapper instance holding the tree map model and the metadata. */
	public FilteredTreeMapWrapper getWrapper(UniformPath path) throws StorageException, TreeMapBuilderException {
		// Building comes first because treemapWrapper is assigned in afterEntryPreparation, not
		// here; the wrapper then receives the new tree.
		treemap = buildTreeMap(path);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) {
		colorMetricMaxValue = 0;
		// Sized to the entry count, since computeSearchCountValues stores one value per entry.
		matchCountByUniformPath = new HashMap<>(entries.size());
		if (StringUtils.isEmpty(searchQuery)) {
			// With no query the wrapper has no affected paths, 1 overall file and zero for the
			// other counts.
			treemapWrapper = new FilteredTreeMapWrapper(new ArrayList<>(), null, 1, 0, 0, 0);
		} else {
			treemapWrapper = computeSearchCountValues(entries);
		}
	}

	/** Counts for each resource, how often the search query was found in the resource. */
	private FilteredTreeMapWrapper computeSearchCountValues(List<MetricDirectoryEntry> directoryEntries) {
		// The overall file count is read from metric index 0 of the first entry, so the list must
		// not be empty or get(0) throws.
		int overallFiles = (int) directoryEntries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();
		CounterSet<String> hitsByPath = new CounterSet<>();
		// Each hit adds one for its source name, so a file with three hits maps to 3.
		searchHits.forEach(result -> hitsByPath.inc(result.getSource().getSourceName()));

		for (MetricDirectoryEntry directoryEntry : directoryEntries) {
			// Hits are keyed by source name without the architecture prefix, so the prefix is
			// stripped for the lookup, while matchCountByUniformPath keeps the full path that
			// createNode looks up.
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(directoryEntry.getUniformPath());
			int hitsForPath = hitsByPath.getValue(cleanPath);

			if (hitsForPath != 0) {
				affectedFiles++;
				affectedPaths.add(directoryEntry.getUniformPath());
				affectedLoc += (int) directoryEntry.getDoubleValue(1);
			}
			overallHits += hitsForPath;

			matchCountByUniformPath.put(directoryEntry.getUniformPath(), hitsForPath);
			// Example: entries with 2, 0 and 1 hits give affectedFiles 2, overallHits 3 and a
			// maximum of 2.
			colorMetricMaxValue = Math.max(hitsForPath, colorMetricMaxValue);
		}
		// treemap still holds the previous build's tree, or null on the first; getWrapper replaces
		// it through setTreemap.
		return new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles,
				overallHits);
	}
}
