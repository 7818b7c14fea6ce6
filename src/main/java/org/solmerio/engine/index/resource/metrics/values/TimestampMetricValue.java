/*
 * Wraps a nullable epoch-millisecond Long as a metric value of type TIMESTAMP. Jackson builds it
 * through the annotated constructor, mapping the schema-entry and value properties. Display text
 * formats the timestamp for the UI, or returns the given placeholder when no value is present. The
 * numeric view is the raw milliseconds as a double.
 */
package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** A {@link MetricValueBase} storing a timestamp (ms since 1970). */
public class TimestampMetricValue extends MetricValueBase<Long> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public TimestampMetricValue(
			@JsonProperty(MetricValueBase.SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(MetricValueBase.VALUE_PROPERTY) @Nullable Long value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

	/** Shows the timestamp as date and time. */
	@Override
	public String toDisplayText(String textForNullValue) {
		// getRawValue is only read once a value is present.
		if (!isValuePresent()) {
			return textForNullValue;
		}
		return DateTimeUtils.getUiFormattedDateString(getRawValue());
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The colour plays no part; e.g. 1000 ms gives 1000.0.
		return getRawValue().doubleValue();
	}
}
