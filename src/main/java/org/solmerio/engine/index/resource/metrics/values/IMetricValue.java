package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Interface for wrapper objects of metric values.
 */
public interface IMetricValue<T extends Serializable> {

	/** Returns the underlying {@link MetricDirectorySchemaEntry}. */
	MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the {@link EMetricValueType} of the underlying {@link MetricDirectorySchemaEntry}. */
	EMetricValueType getValueType();

	/** Returns the underlying value (which can be empty or <code>null</code>). */
	T getOrNull();

	/** Returns the underlying value, never returns <code>null</code>. */
	T getRawValue();

	/** Returns if the underlying value is present. */
	boolean isValuePresent();

	/**
	 * Returns a textual representation of the underlying value for rendering to a GUI element, otherwise the parameter
	 * is returned, which can be a placeholder.
	 */
	String toDisplayText(String textForNullValue);

	/**
	 * Returns a textual representation of the value that can be parsed again, otherwise the parameter is returned,
	 * which can be a placeholder.
	 */
	String toParseableString(String textForNullValue);

	/**
	 * Returns the underlying value as an optional double.
	 *
	 * @param color
	 *            the {@link ETrafficLightColor} to interpret an assessment correctly. This argument is only used and
	 *            required for {@link AssessmentMetricValue}.
	 */
	Optional<Double> getValueAsDouble(ETrafficLightColor color);

	/**
	 * Returns the underlying value as an optional double in the format used for rating elements.
	 *
	 * @param color
	 *            the {@link ETrafficLightColor} to interpret an assessment correctly. This argument is only used and
	 *            required for {@link AssessmentMetricValue}.
	 */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color);

}
