package org.solmerio.lib.commons.assessment;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The colors of assessments, ordered from worst to best: a red rating dominates yellow, yellow dominates green, and
 * every color dominates UNKNOWN.
 */
public enum ETrafficLightColor {

	/** Critical. */
	RED("Red", new Color(0xCC, 0x00, 0x00), new Color(0xD5, 0x5E, 0x00)),

	/** Serious. */
	ORANGE("Orange", new Color(0xFF, 0x80, 0x00), new Color(0xE6, 0x9F, 0x00)),

	/** Problematic. */
	YELLOW("Yellow", new Color(0xFF, 0xBF, 0x00), new Color(0xF0, 0xE4, 0x42)),

	/** Fine. */
	GREEN("Green", new Color(0x33, 0x99, 0x33), new Color(0x00, 0x72, 0xB2)),

	/** The rating of the baseline, compared against. */
	BASELINE("Baseline", new Color(0x70, 0x70, 0x70), new Color(0x70, 0x70, 0x70)),

	/** Not assessed. */
	UNKNOWN("Unknown", new Color(0xA0, 0xA0, 0xA0), new Color(0xA0, 0xA0, 0xA0));

	/** Orders colors from worst (RED) to best (UNKNOWN last). */
	public static final Comparator<ETrafficLightColor> WORST_FIRST = Comparator.naturalOrder();

	/** The name shown for the color in assessments. */
	private final String assessmentDisplayName;

	/** The color shown normally. */
	private final Color color;

	/** The color shown in color-blind mode. */
	private final Color colorBlindColor;

	ETrafficLightColor(String assessmentDisplayName, Color color, Color colorBlindColor) {
		this.assessmentDisplayName = assessmentDisplayName;
		this.color = color;
		this.colorBlindColor = colorBlindColor;
	}

	/** Returns the colors of actual assessments: red, yellow and green. */
	public static List<ETrafficLightColor> getTrafficLightColors() {
		return List.of(RED, YELLOW, GREEN);
	}

	/** Returns the name shown for the color in assessments, e.g. "Red". */
	public String getAssessmentDisplayName() {
		return assessmentDisplayName;
	}

	/** Returns the short text shown for the color, e.g. "RED". */
	public String getDisplayText() {
		return name().toUpperCase(Locale.ROOT);
	}

	/** Returns the color to draw, for normal or color-blind display. */
	public Color getColor(boolean colorBlindMode) {
		if (colorBlindMode) {
			return colorBlindColor;
		}
		return color;
	}

	/** Returns the color as hex value, e.g. "#CC0000". */
	public String getHexValue() {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** Returns the more dominant (worse) of this and the other color. */
	public ETrafficLightColor getDominantColor(ETrafficLightColor other) {
		if (WORST_FIRST.compare(this, other) <= 0) {
			return this;
		}
		return other;
	}
}
