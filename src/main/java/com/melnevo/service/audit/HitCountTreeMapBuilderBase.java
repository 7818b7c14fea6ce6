package com.melnevo.service.audit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

/**
 * Base of the treemaps of the files below a path that show how often something (a redundant literal, a 3rd-party
 * dependency) is found in each file. Files without hits are white; the others take the color of their color metric
 * (the base color without one), or, with color gradation, a color by their number of hits. The treemap comes in a
 * {@link FilteredTreeMapWrapper} with the affected files, their lines of code and the hits.
 */
public abstract class HitCountTreeMapBuilderBase extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The position of the lines of code in the metric entries, -1 if the schema has none. */
	private final int linesOfCodeIndex;

	/** Whether files are colored by their number of hits. */
	private final boolean isColorGradationActive;

	/** The number of hits per file, as counted for the last treemap. */
	private Map<String, Integer> hitsByPath = Map.of();

	/** The highest number of hits of a shown file. */
	private double maxHits;

	/** The wrapper of the last treemap. */
	private FilteredTreeMapWrapper treemapWrapper;

	/** Constructor for the files of the metric directory, whose metrics have the given schema. */
	protected HitCountTreeMapBuilderBase(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters, boolean isColorGradationActive) {
		super(metricDirectoryIndex, areaMetricIndex, parameters);
		this.linesOfCodeIndex = schema.getValuePosition(MetricNames.LINES_OF_CODE);
		this.isColorGradationActive = isColorGradationActive;
	}

	/** Returns the number of hits per file (a file without hits may be left out). */
	protected abstract Map<String, Integer> countHits() throws StorageException;

	/** Returns the text shown for the file with the given (positive) number of hits. */
	protected abstract String describeHits(String uniformPath, int hits);

	/** Returns the text shown for a file without hits. */
	protected abstract String describeNoHits();

	/**
	 * Builds the treemap of the files below the path and returns it in its wrapper.
	 *
	 * @throws TreeMapBuilderException if no file below the path has an area
	 */
	public FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		TreeMapNode treemap = buildTreeMap(UniformPathCompatibilityUtil.convert(uniformPath));
		if (treemap == null) {
			throw new TreeMapBuilderException("No file with metrics below \"" + uniformPath + "\"", null);
		}
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		hitsByPath = countHits();
		ArrayList<String> affectedPaths = new ArrayList<>();
		int affectedLoc = 0;
		int overallHits = 0;
		maxHits = 0;
		for (MetricDirectoryEntry entry : entries) {
			int hits = hitsByPath.getOrDefault(entry.getUniformPath(), 0);
			if (hits > 0) {
				affectedPaths.add(entry.getUniformPath());
				if (linesOfCodeIndex >= 0) {
					affectedLoc += (int) entry.getDoubleValue(linesOfCodeIndex);
				}
				overallHits += hits;
				maxHits = Math.max(maxHits, hits);
			}
		}
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, null, entries.size(), affectedLoc,
				affectedPaths.size(), overallHits);
	}

	/** With color gradation, the colors range from no hits to the highest number of hits. */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		if (isColorGradationActive) {
			return new Pair<>(0d, maxHits);
		}
		return super.determineValueRangeForColorMetric(entries);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String uniformPath = entry.getUniformPath();
		double area = entry.getDoubleValue(areaMetricIndex);
		int hits = hitsByPath.getOrDefault(uniformPath, 0);
		if (hits == 0) {
			return new TreeMapNode(uniformPath, area, describeNoHits(), Color.WHITE);
		}
		Color color;
		if (isColorGradationActive) {
			color = determineColorForNumber(hits);
		} else {
			color = determineColor(entry);
		}
		return new TreeMapNode(uniformPath, area, describeHits(uniformPath, hits), color);
	}
}
