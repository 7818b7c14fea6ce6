package com.melnevo.service.audit;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.audit.CodeComponentsTreeMapService.EVisualizationContent;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds a treemap that colors the files by their top-level component (the first directory below the shown path) or
 * by their language, and keeps the legend of these colors. With a highlight pattern, only the components (or
 * languages) it finds are colored, in the highlight color; all other files are gray.
 */
public class CodeComponentsTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The component of the files that lie directly in the shown path. */
	private static final String TOP_LEVEL_FILES = "(top-level files)";

	/** The color of the files that are not highlighted. */
	private static final Color NOT_HIGHLIGHTED_COLOR = Color.LIGHT_GRAY;

	/** The shown path, without trailing separator. */
	private final String rootPath;

	/** The color of the highlighted components, or {@code null} for their own colors. */
	private final @Nullable Color highlightColor;

	/** The pattern finding the highlighted components, or {@code null} if all are colored. */
	private final @Nullable Pattern highlightPattern;

	/** Whether components or languages are colored. */
	private final EVisualizationContent visualizationContent;

	/** The colors of the colored components (or languages), in the order they were met. */
	private final Map<String, Color> colorByComponent = new LinkedHashMap<>();

	/** The entries of the shown files of the last build. */
	private List<MetricDirectoryEntry> shownEntries = List.of();

	/** Constructor; the highlight color is a 6-digit hex value without preceding {@code #}. */
	public CodeComponentsTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, UniformPath uniformPath, TreemapQueryOptions options,
			@Nullable String highlightColor, @Nullable Pattern highlightPattern,
			EVisualizationContent visualizationContent) {
		super(metricRetrievalStrategy, historyAccessOption, options.areaMetricIndex,
				new MetricTreemapBuilderParameters(options.includePattern, options.excludePattern,
						options.colorMetricIndex, options.colorMetricDefaultValue, options.baseColor,
						options.specifiedMinValue, options.specifiedMaxValue, options.isColorBlindModeEnabled()));
		this.rootPath = StringUtils.stripSuffix(uniformPath.toString(), UniformPathUtils.SEPARATOR);
		this.highlightColor = StringUtils.isEmpty(highlightColor) ? null : ColorUtils.fromString("#" + highlightColor);
		if (highlightPattern == null || highlightPattern.pattern().isEmpty()) {
			this.highlightPattern = null;
		} else {
			this.highlightPattern = highlightPattern;
		}
		this.visualizationContent = visualizationContent;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) {
		shownEntries = entries;
		colorByComponent.clear();
		for (MetricDirectoryEntry entry : entries) {
			String component = getComponent(entry.getUniformPath());
			if (colorByComponent.containsKey(component) || !isHighlighted(component)) {
				continue;
			}
			Color color = highlightPattern == null ? null : highlightColor;
			if (color == null) {
				// Hues a golden angle apart stay distinct however many components there are.
				float hue = (float) ((colorByComponent.size() * 0.618033988749895) % 1);
				color = Color.getHSBColor(hue, 0.6f, 0.9f);
			}
			colorByComponent.put(component, color);
		}
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String component = getComponent(entry.getUniformPath());
		Color color = colorByComponent.getOrDefault(component, NOT_HIGHLIGHTED_COLOR);
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), component, color);
	}

	/** Returns the component (or language) of the file. */
	private String getComponent(String uniformPath) {
		if (visualizationContent == EVisualizationContent.LANGUAGES) {
			return ELanguage.fromFileExtension(uniformPath).getReadableName();
		}
		String relativePath = StringUtils.stripPrefix(StringUtils.stripPrefix(uniformPath, rootPath),
				UniformPathUtils.SEPARATOR);
		int separator = relativePath.indexOf(UniformPathUtils.SEPARATOR);
		if (separator < 0) {
			return TOP_LEVEL_FILES;
		}
		return relativePath.substring(0, separator);
	}

	/** Returns whether the component is colored. */
	private boolean isHighlighted(String component) {
		return highlightPattern == null || highlightPattern.matcher(component).find();
	}

	/**
	 * Builds the treemap of the path and returns it with the colored files (all files if nothing is highlighted), their
	 * lines of code (metric 1) and the overall number of files.
	 */
	public FilteredTreeMapWrapper getWrapper(UniformPath uniformPath) throws StorageException, TreeMapBuilderException {
		TreeMapNode treemap = buildTreeMap(uniformPath);
		ArrayList<String> coloredPaths = new ArrayList<>();
		int coloredLoc = 0;
		for (MetricDirectoryEntry entry : shownEntries) {
			if (colorByComponent.containsKey(getComponent(entry.getUniformPath()))) {
				coloredPaths.add(entry.getUniformPath());
				coloredLoc += (int) entry.getDoubleValue(1);
			}
		}
		return new FilteredTreeMapWrapper(coloredPaths, treemap, shownEntries.size(), coloredLoc, coloredPaths.size(),
				coloredPaths.size());
	}

	/** Returns the HTML colors ({@code #aabbcc}) of the colored components (or languages) of the last build. */
	public LinkedHashMap<String, String> getColorHashByLegendText() {
		LinkedHashMap<String, String> colorHashByLegendText = new LinkedHashMap<>();
		colorByComponent.forEach((component, color) -> colorHashByLegendText.put(component, ColorUtils.toHtmlString(color)));
		return colorHashByLegendText;
	}
}
