package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

/**
 * Builds a treemap of the files below a path from their metric entries: the area of a file is the value of the area
 * metric, its node is created by the subclass (usually colored by the color metric). Directories become inner nodes.
 *
 * @param <T> the type of the nodes
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> {

	/** The rectangle the treemap is laid out in. */
	private static final Rectangle DIMENSION = new Rectangle(4000, 3000);

	/** Reads the metric entries of the elements below the given path prefixes. */
	private final FunctionWithException<List<String>, List<MetricDirectoryEntry>, StorageException> entryReader;

	/** The index of the metric giving the area of the files. */
	protected final int areaMetricIndex;

	/** The other parameters. */
	protected final MetricTreemapBuilderParameters parameters;

	/** The lowest value of the color metric, see {@link #determineValueRangeForColorMetric(List)}. */
	private double minColorValue;

	/** The highest value of the color metric, see {@link #determineValueRangeForColorMetric(List)}. */
	private double maxColorValue;

	/** Constructor for the metric entries the strategy reads with the access option. */
	protected MetricTreemapBuilderBase(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		this(prefixes -> metricRetrievalStrategy.getMetricDirectoryEntries(prefixes, historyAccessOption),
				areaMetricIndex, parameters);
	}

	/** Constructor for the metric entries of a metric directory (as it was opened). */
	protected MetricTreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex,
			MetricTreemapBuilderParameters parameters) {
		this(metricDirectoryIndex::getMetricDirectoryEntriesForUniformPathPrefixes, areaMetricIndex, parameters);
	}

	private MetricTreemapBuilderBase(
			FunctionWithException<List<String>, List<MetricDirectoryEntry>, StorageException> entryReader,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		this.entryReader = entryReader;
		this.areaMetricIndex = areaMetricIndex;
		this.parameters = parameters;
	}

	/** Creates the node of a file. */
	protected abstract T createNode(MetricDirectoryEntry entry) throws StorageException;

	/** Creates the node of a directory (whose area is that of its children). */
	@SuppressWarnings("unchecked")
	protected T createInnerNode(String uniformPath) {
		return (T) new TreeMapNode(uniformPath, 0, StringUtils.EMPTY_STRING, null);
	}

	/** Called with the entries of the shown files before their nodes are created. */
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// nothing to prepare by default
	}

	/** Returns the lowest and highest value of the (numeric) color metric of the files. */
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (MetricDirectoryEntry entry : entries) {
			if (getColorMetricValue(entry) instanceof Number number) {
				min = Math.min(min, number.doubleValue());
				max = Math.max(max, number.doubleValue());
			}
		}
		if (min > max) {
			return new Pair<>(0d, 0d);
		}
		return new Pair<>(min, max);
	}

	/** Returns the value of the color metric of the entry (the default value if it has none). */
	protected @Nullable Object getColorMetricValue(MetricDirectoryEntry entry) {
		if (parameters.colorMetricIndex() < 0) {
			return null;
		}
		return entry.getValueOrDefault(parameters.colorMetricIndex(), parameters.colorMetricDefaultValue());
	}

	/** Returns the color of the entry by its color metric: a gradient for numbers, the dominant color of assessments. */
	protected Color determineColor(MetricDirectoryEntry entry) {
		Object value = getColorMetricValue(entry);
		if (value instanceof Number number) {
			return determineColorForNumber(number.doubleValue());
		}
		if (value instanceof Assessment assessment) {
			return assessment.getDominantColor().getColor(parameters.colorBlindModeEnabled());
		}
		return parameters.baseColor();
	}

	/** Returns the color of the value: a gradient from white (lowest value) to the base color (highest value). */
	protected Color determineColorForNumber(double value) {
		if (maxColorValue <= minColorValue) {
			return parameters.baseColor();
		}
		double weight = (Math.min(Math.max(value, minColorValue), maxColorValue) - minColorValue)
				/ (maxColorValue - minColorValue);
		return ColorUtils.blend(weight, parameters.baseColor(), Color.WHITE);
	}

	/**
	 * Builds the treemap of the files below the path, laid out in a rectangle of 4000x3000, or returns {@code null} if
	 * there is no file with a positive area.
	 */
	public @Nullable T buildTreeMap(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		String rootPath = StringUtils.stripSuffix(uniformPath.toString(), UniformPathUtils.SEPARATOR);
		List<MetricDirectoryEntry> entries = getShownFiles(rootPath);
		afterEntryPreparation(entries);
		Pair<Double, Double> range = determineValueRangeForColorMetric(entries);
		minColorValue = parameters.specifiedMinValue() != -1 ? parameters.specifiedMinValue() : range.getFirst();
		maxColorValue = parameters.specifiedMaxValue() != -1 ? parameters.specifiedMaxValue() : range.getSecond();

		T root = createInnerNode(rootPath);
		for (MetricDirectoryEntry entry : entries) {
			String relativePath = StringUtils.stripPrefix(
					StringUtils.stripPrefix(entry.getUniformPath(), rootPath), UniformPathUtils.SEPARATOR);
			TreeMapNodeBase<MetricDirectoryEntry> parent = root;
			int lastSeparator = relativePath.lastIndexOf(UniformPathUtils.SEPARATOR);
			if (lastSeparator > 0) {
				parent = root.getOrCreateChild(relativePath.substring(0, lastSeparator), this::createInnerNode);
			}
			parent.addChild(createNode(entry));
		}
		root.recalculateAreaAggregates();
		if (root.getArea() <= 0) {
			return null;
		}
		new MixedTreeMapAlgorithm().layout((ITreeMapNode<?>) root, DIMENSION);
		return root;
	}

	/** Returns the entries of the files below the root path that the include and exclude patterns let through. */
	private List<MetricDirectoryEntry> getShownFiles(String rootPath) throws StorageException {
		List<MetricDirectoryEntry> entries = entryReader.apply(List.of(rootPath));
		Set<String> innerPaths = new HashSet<>();
		for (MetricDirectoryEntry entry : entries) {
			String parent = UniformPathUtils.getParentPath(entry.getUniformPath());
			while (innerPaths.add(parent)) {
				parent = UniformPathUtils.getParentPath(parent);
			}
		}
		List<MetricDirectoryEntry> files = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			String path = entry.getUniformPath();
			if (innerPaths.contains(path) || !isBelow(path, rootPath)
					|| parameters.includePattern() != null && !parameters.includePattern().matcher(path).matches()
					|| parameters.excludePattern() != null && parameters.excludePattern().matcher(path).matches()) {
				continue;
			}
			files.add(entry);
		}
		return files;
	}

	/**
	 * Returns whether the path is the root path or lies below it; below the code root, the views of the architectures
	 * and code scopes are left out (their files are shown at their own paths).
	 */
	private static boolean isBelow(String path, String rootPath) {
		if (rootPath.isEmpty()) {
			return !ArchitectureMetricsUtils.isArchitectureArtifactPath(path)
					&& !CodeScopesMetricsUtils.isCodeScopesPath(path);
		}
		return path.equals(rootPath) || path.startsWith(rootPath + UniformPathUtils.SEPARATOR);
	}
}
