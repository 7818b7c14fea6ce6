package com.melnevo.service.merge_request.metrics;

import java.awt.Color;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The color in which the change of a metric value is shown. Whether an increase is good or bad depends on the metric
 * (see {@code EMetricProperty.LOW_IS_BAD}); quality-neutral metrics are always shown in {@link #NEUTRAL_TEXT}.
 */
@ExportToTypeScript
public enum EMetricTrendColor {

	/** The change improves the quality. */
	POSITIVE(ETrafficLightColor.GREEN.getColor(false), ETrafficLightColor.GREEN.getColor(true)),

	/** The change worsens the quality. */
	NEGATIVE(ETrafficLightColor.RED.getColor(false), ETrafficLightColor.RED.getColor(true)),

	/** No direction (unchanged values or quality-neutral metrics), shown like normal text. */
	NEUTRAL_TEXT(new Color(0x3C, 0x3C, 0x3C), new Color(0x3C, 0x3C, 0x3C));

	/** The color shown normally. */
	private final Color color;

	/** The color shown in color-blind mode. */
	private final Color colorBlindColor;

	EMetricTrendColor(Color color, Color colorBlindColor) {
		this.color = color;
		this.colorBlindColor = colorBlindColor;
	}

	/** Returns the color to draw, for normal or color-blind display. */
	public Color getColor(boolean colorBlindMode) {
		if (colorBlindMode) {
			return colorBlindColor;
		}
		return color;
	}
}
