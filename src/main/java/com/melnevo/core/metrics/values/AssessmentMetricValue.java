/*
 * Stores an Assessment as a metric value and turns its traffic-light color counts into ratios for
 * rating. Each color's share is its frequency divided by the assessment size. computeDelta treats
 * a missing value on either side as an empty Assessment, then subtracts the base from a new
 * Assessment built from this value.
 */
package com.melnevo.core.metrics.values;

import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

import java.util.Optional;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A {@link MetricValueBase} for assessments.
 */
@IndexValueClass(containedInBackup = true)
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	private static final long serialVersionUID = 1L;

	/** Creates a {@link AssessmentMetricValue} */
	@JsonCreator
	public AssessmentMetricValue(@JsonProperty("schemaEntry") MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty("value") Assessment value) {
		// Jackson builds instances through this constructor, using the "schemaEntry" and "value"
		// properties.
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The share of one color is its count over all entries: with 3 red in 12 entries, the
		// result for RED is 0.25.
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		// With no value present, no rating value is given at all, rather than a ratio of zero.
		if (!isValuePresent()) {
			return Optional.empty();
		}
		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			// Green and red go straight through getValueAsDouble.
			return getValueAsDouble(color);
		} else if (color == ETrafficLightColor.YELLOW) {
			// The yellow threshold counts yellow and red together: 2 yellow and 3 red in 10
			// entries give 0.2 + 0.3 = 0.5.
			return Optional.of(getPresentValueAsDouble(ETrafficLightColor.YELLOW) + getPresentValueAsDouble(ETrafficLightColor.RED));
		} else {
			// Any color other than green, red or yellow is rejected.
			throw new IllegalArgumentException("Unsupported threshold color: " + color);
		}
	}

	/** Returns the difference of this value and the base value (a missing value counts as empty assessment). */
	protected @Nullable MetricValueBase<Assessment> computeDelta(MetricValueBase<Assessment> baseValue) {
		// Without this, a missing value would have nothing to subtract from.
		Assessment value = new Assessment(orEmpty(getOrNull()));
		value.subtract(orEmpty(baseValue.getOrNull()));
		return new AssessmentMetricValue(getSchemaEntry(), value);
	}

	private static Assessment orEmpty(@Nullable Assessment assessment) {
		if (assessment == null) {
			return new Assessment();
		}
		return assessment;
	}

	private static double getRatio(int frequency, Assessment assessment) {
		// An empty assessment gives 0.0 instead of the NaN that 0 / 0 would produce.
		if (assessment.getSize() == 0) {
			return 0.0;
		}
		return ((double) frequency) / assessment.getSize();
	}
}
