package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The parameters of a metric treemap besides the area metric: the files shown and how they are colored.
 *
 * @param includePattern          the pattern the paths of the shown files match ({@code null} for all)
 * @param excludePattern          the pattern the paths of the shown files do not match ({@code null} for none)
 * @param colorMetricIndex        the index of the metric coloring the files, -1 for none
 * @param colorMetricDefaultValue the value of the color metric for files without one
 * @param baseColor               the color of the highest value of a numeric color metric
 * @param specifiedMinValue       the value colored lowest, -1 to take the lowest value of the files
 * @param specifiedMaxValue       the value colored highest, -1 to take the highest value of the files
 * @param colorBlindModeEnabled   whether the colors are chosen for color blind users
 */
public record MetricTreemapBuilderParameters(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
		int colorMetricIndex, @Nullable Object colorMetricDefaultValue, Color baseColor, double specifiedMinValue,
		double specifiedMaxValue, boolean colorBlindModeEnabled) {

	/** Constructor without given color range. */
	public MetricTreemapBuilderParameters(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
			int colorMetricIndex, @Nullable Object colorMetricDefaultValue, Color baseColor) {
		this(includePattern, excludePattern, colorMetricIndex, colorMetricDefaultValue, baseColor, -1, -1, false);
	}

	/** Constructor without color blind mode. */
	public MetricTreemapBuilderParameters(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
			int colorMetricIndex, @Nullable Object colorMetricDefaultValue, Color baseColor, double specifiedMinValue,
			double specifiedMaxValue) {
		this(includePattern, excludePattern, colorMetricIndex, colorMetricDefaultValue, baseColor, specifiedMinValue,
				specifiedMaxValue, false);
	}
}
