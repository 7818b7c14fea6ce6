/*
 * Pairs a background and a text color for a segment as an immutable value. Predefined constants
 * cover common colors, of builds custom pairs, and traffic-light colors map onto the constants.
 */
package com.melnevo.service.framework.badge;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

public class SegmentStyle {

	private final String backgroundColor;
	private final String textColor;

	/**
	 * Private so that instances come only from the constants, the of factories,
	 * fromTrafficLightColor or the with- copies.
	 */
	private SegmentStyle(String backgroundColor, String textColor) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getTextColor() {
		return textColor;
	}

	/**
	 * Returns a copy rather than changing the receiver, so shared constants such as RED are never
	 * altered.
	 */
	public SegmentStyle withBackgroundColor(String backgroundColor) {
		return new SegmentStyle(backgroundColor, textColor);
	}

	public SegmentStyle withTextColor(String textColor) {
		return new SegmentStyle(backgroundColor, textColor);
	}

	public static final SegmentStyle RED = new SegmentStyle("#f8e3e4", "#9d362a");
	public static final SegmentStyle GREEN = new SegmentStyle("#e3f6e7", "#3f7f4d");
	public static final SegmentStyle BLUE = new SegmentStyle("#e4edfd", "#485fa6");
	public static final SegmentStyle YELLOW = new SegmentStyle("#fff3bf", "#f59f00");
	public static final SegmentStyle ORANGE = new SegmentStyle("#fce9df", "#bc4624");
	public static final SegmentStyle GRAY = new SegmentStyle("#dee2e6", "#212529");
	public static final SegmentStyle ALT_GRAY = new SegmentStyle("#999", "#fff");
	public static final SegmentStyle BLACK = new SegmentStyle("#000", "#fff");
	public static final SegmentStyle WHITE = new SegmentStyle("#fff", "#000");
	public static final SegmentStyle TITLE = new SegmentStyle("#555", "#fff");
	public static final SegmentStyle DARK_BLUE = new SegmentStyle("#1f75cb", "#fff");

	/**
	 * Used when only a background is given, so of("#123") gets white text.
	 */
	private static final String DEFAULT_TEXT_COLOR = "#fff";

	public static SegmentStyle of(String backgroundColor, String textColor) {
		return new SegmentStyle(backgroundColor, textColor);
	}

	public static SegmentStyle of(String backgroundColor) {
		return new SegmentStyle(backgroundColor, DEFAULT_TEXT_COLOR);
	}

	public static SegmentStyle fromTrafficLightColor(ETrafficLightColor color) {
		// BASELINE and UNKNOWN both fall back to BLACK, the same style a Segment starts with.
		return switch (color) {
			case RED -> SegmentStyle.RED;
			case ORANGE -> SegmentStyle.ORANGE;
			case YELLOW -> SegmentStyle.YELLOW;
			case GREEN -> SegmentStyle.GREEN;
			case BASELINE, UNKNOWN -> SegmentStyle.BLACK;
		};
	}
}
