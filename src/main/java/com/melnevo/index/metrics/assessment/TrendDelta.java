package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Performs the necessary arithmetic operations to calculate a human-friendly delta between two {@link Assessment}s and
 * formats the result as a human-readable {@link String}.
 */
@IndexValueClass(containedInBackup = true)
public record TrendDelta(@JsonProperty String formattedText) implements Serializable {

	/**
	 * Reusable instance of a {@link NumberFormat} with plus and minus support
	 */
	private static final NumberFormat PLUS_MINUS_NUMBER_FORMAT = new DecimalFormat("+#;-#");

	/**
	 * Relative deltas whose absolute value is below {@code RELATIVE_DELTA_ZERO_THRESHOLD} are formatted as
	 * {@literal "+0.0%"}.
	 */
	private static final double RELATIVE_DELTA_ZERO_THRESHOLD = 0.0005;

	/**
	 * Carries no delta at all; isAvailable is false for it, and MetricAssessment uses it in place
	 * of null.
	 */
	public static final TrendDelta EMPTY = new TrendDelta("");

	/**
	 * A placeholder meaning the delta could not be computed; isAvailable is also false for it.
	 */
	public static final TrendDelta NOT_AVAILABLE = new TrendDelta("-");

	private static final String DELTA_VALUES_DELIMITER = ", ";

	private static final String FORMATTED_ZERO_DELTA = "+0.0%";

	/**
	 * Determines the delta between two {@link Assessment} instances, and formats it in a human-readable way.
	 * <p>
	 * Example output: {@code "Yellow: +1 (+7.3%), Green: -1 (-7.1%)"}.
	 * <p>
	 * Each color is only included if its relative frequency differs between the two assessments. Colors whose relative
	 * frequency delta is exactly zero are omitted.
	 *
	 * @param oldAssessment the older {@link Assessment} to compare
	 * @param newAssessment the newer {@link Assessment} to compare
	 * @return a formatted human-readable {@link String} describing the delta between both {@link Assessment}s.
	 * @see #formattedText()
	 */
	public static TrendDelta calculateAndFormatDelta(Assessment oldAssessment, Assessment newAssessment) {
		// The order of the output follows the order of getTrafficLightColors. If no color changed,
		// the text is empty and the result equals EMPTY.
		String formattedDeltaText = ETrafficLightColor.getTrafficLightColors().stream()
				.filter(color -> calculateRelativeFrequencyDelta(color, oldAssessment, newAssessment) != 0.0)
				.map(color -> calculateAndFormatDelta(color, oldAssessment, newAssessment))
				.collect(Collectors.joining(DELTA_VALUES_DELIMITER));
		return new TrendDelta(formattedDeltaText);
	}

	public boolean isAvailable() {
		// Record equality compares formattedText, so any instance with text "-" counts as not
		// available.
		return !StringUtils.isEmpty(formattedText) && !this.equals(TrendDelta.NOT_AVAILABLE);
	}

	private static String calculateAndFormatDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		String absoluteDeltaText = calculateAndFormatAbsoluteDelta(color, oldAssessment, newAssessment);
		String relativeDeltaText = calculateAndFormatRelativeDelta(color, oldAssessment, newAssessment);
		return color.getAssessmentDisplayName() + ": " + absoluteDeltaText + " (" + relativeDeltaText + ")";
	}

	/**
	 * @return the delta of the relative frequencies for the given {@code color}.
	 */
	@VisibleForTesting
	static double calculateRelativeFrequencyDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		// A difference of relative frequencies; for example, 0.25 minus 0.20 gives 0.05.
		return newAssessment.getRelativeColorFrequency(color) - oldAssessment.getRelativeColorFrequency(color);
	}

	private static String calculateAndFormatAbsoluteDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		// The pattern has no fraction digits, so the count is rounded to a whole number; a zero
		// delta formats as "+0".
		double absoluteDelta = newAssessment.getColorFrequency(color) - oldAssessment.getColorFrequency(color);
		// Dynamically prefix with "+" or "-"
		return ((NumberFormat) PLUS_MINUS_NUMBER_FORMAT.clone()).format(absoluteDelta);
	}

	private static String calculateAndFormatRelativeDelta(ETrafficLightColor color, Assessment oldAssessment,
			Assessment newAssessment) {
		double colorRelativeDelta = calculateRelativeFrequencyDelta(color, oldAssessment, newAssessment);
		// Example: a delta of 0.0004 would otherwise show as a signed zero percentage, so it
		// prints "+0.0%". Colors with an exact zero are already filtered out before this point.
		if (Math.abs(colorRelativeDelta) < RELATIVE_DELTA_ZERO_THRESHOLD) {
			return FORMATTED_ZERO_DELTA;
		}

		String colorRelativeDeltaFormatted = ((NumberFormat) Assessment.PERCENT_FORMAT.clone())
				.format(colorRelativeDelta);
		// A positive sign is added by hand because PERCENT_FORMAT writes only the minus sign.
		if (colorRelativeDelta > 0.0) {
			colorRelativeDeltaFormatted = "+" + colorRelativeDeltaFormatted;
		}
		return colorRelativeDeltaFormatted;
	}

	/**
	 * A human-friendly rendering of the trend delta's formatted output (e.g. "+2%")
	 */
	@JsonProperty
	@Override
	public String formattedText() {
		return formattedText;
	}
}
