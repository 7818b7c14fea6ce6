/*
 * Wraps an assessment, a count of elements per traffic-light color, as a metric value that renders
 * as formatted colors and converts to the share of one color. The inherited getValueAsDouble calls
 * getPresentValueAsDouble only when a value is present, and the rating variant builds on it.
 */
package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A {@link MetricValueBase} storing an {@link Assessment}.
 */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Displays an Assessment with size zero as a green assessment. */
	private static final Assessment GREEN_EMPTY_ASSESSMENT = new Assessment(ETrafficLightColor.GREEN);

	/** Constructor. */
	@JsonCreator
	public AssessmentMetricValue(@JsonProperty(MetricValueBase.SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(MetricValueBase.VALUE_PROPERTY) Assessment value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}

		// assessments with size zero are displayed as green
		Assessment assessment = getRawValue();
		if (assessment.getSize() == 0) {
			// An empty assessment would show no colors, so the shared all-green instance is shown
			// instead.
			assessment = GREEN_EMPTY_ASSESSMENT;
		}

		return assessment.toFormattedColors();
	}

	/** {@inheritDoc} */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	/**
	 * Returns the count ratio to the total count of elements in the assessment.
	 */
	private static double getRatio(int frequency, Assessment assessment) {
		// Avoids dividing by zero, so an empty assessment yields 0 for every color.
		if (assessment.getSize() == 0) {
			return 0;
		}
		// For example, 3 red elements out of 12 give 0.25.
		return ((double) frequency) / assessment.getSize();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		if (!isValuePresent()) {
			return Optional.empty();
		}

		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			return getValueAsDouble(color);
		}

		if (color == ETrafficLightColor.YELLOW) {
			// The yellow rating counts yellow or worse: with 2 yellow and 3 red out of 10
			// elements, it returns 0.2 + 0.3 = 0.5.
			return Optional.of(getPresentValueAsDouble(ETrafficLightColor.YELLOW)
					+ getPresentValueAsDouble(ETrafficLightColor.RED));
		}

		// Any color other than green, yellow or red is rejected.
		throw new IllegalArgumentException("Unsupported threshold color: " + color);
	}
}
