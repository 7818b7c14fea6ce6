package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for the different metric value types wrapping and providing typed access to the underlying
 * untyped/generic metric value.
 * <p>
 * It comprises the concrete value and additional schema information.
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({ @JsonSubTypes.Type(NumericMetricValue.class), @JsonSubTypes.Type(TimestampMetricValue.class),
		@JsonSubTypes.Type(AssessmentMetricValue.class), @JsonSubTypes.Type(CounterSetMetricValue.class) })
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Name of the {@link MetricValueBase#schemaEntry} property. */
	protected static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";

	/** Name of the {@link MetricValueBase#value} property. */
	protected static final String VALUE_PROPERTY = "value";

	/** Schema information about the metric. */
	@JsonProperty(SCHEMA_ENTRY_PROPERTY)
	private final MetricDirectorySchemaEntry schemaEntry;

	/**
	 * Actual value. Note that a <code>null</code> values denotes an "unknown" value which is used to mark elements in
	 * an index that contain no value for that metric.
	 */
	@ExportAsType("number | Assessment | CounterSet")
	@Nullable
	@JsonProperty(VALUE_PROPERTY)
	private final T value;

	/** Constructor. */
	public MetricValueBase(MetricDirectorySchemaEntry schemaEntry, @Nullable T value) {
		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Factory method for directly instantiating a MetricValue from its schema entry and value.
	 */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object value) {
		// An Optional passed here would be wrapped again and then fail the casts below, so it is
		// rejected early.
		CCSMAssert.isFalse(value instanceof Optional, "Use createWithOptional instead.");
		return createWithOptional(schemaEntry, Optional.ofNullable(value));
	}

	/**
	 * Factory method for directly instantiating a MetricValue from its schema entry and an {@link Optional} of a value.
	 */
	public static MetricValueBase<?> createWithOptional(MetricDirectorySchemaEntry schemaEntry,
			Optional<?> optionalValue) {
		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(optionalValue);
		// An absent value becomes null, which each subtype stores as an "unknown" metric value.
		Object value = optionalValue.orElse(null);
		// The value must match the schema's value type. A mismatch fails with a
		// ClassCastException, while null passes every cast.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			return new NumericMetricValue(schemaEntry, toDouble(value));
		case ASSESSMENT:
			return new AssessmentMetricValue(schemaEntry, (Assessment) value);
		case TIMESTAMP:
		case DATE_ONLY:
			return new TimestampMetricValue(schemaEntry, (Long) value);
		case COUNTER_SET:
			return new CounterSetMetricValue(schemaEntry, (CounterSet) value);
		}
		// Reached only for a value type with no case above.
		throw new IllegalArgumentException("Unexpected value type: " + schemaEntry.getValueType());
	}

	/**
	 * Conversion to Double for instances of {@link NumericMetricValue}.
	 */
	private static Double toDouble(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			return (Double) value;
		}
		// Any other Number is widened, so Integer 5 becomes 5.0. A long above 2^53 may lose
		// precision.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Non-numeric values for a NUMERIC schema entry end here instead of being stored.
		throw new AssertionError("Expected numeric value at this point but got " + value.getClass());
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/** {@inheritDoc} */
	@Override
	public T getOrNull() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public T getRawValue() {
		// Callers must check isValuePresent first, because an unknown value fails this assertion.
		CCSMAssert.isNotNull(value, "Raw value cannot be accessed for Null value");
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValuePresent() {
		return value != null;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		return value.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toParseableString(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		return value.toString();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		// By default the rating value equals the plain double value. AssessmentMetricValue
		// overrides this for yellow.
		return getValueAsDouble(color);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
		// This check ensures getPresentValueAsDouble is only ever called with a present value.
		if (!isValuePresent()) {
			return Optional.empty();
		}

		return Optional.of(getPresentValueAsDouble(color));
	}

	/**
	 * Internal method to convert the value to a double. This always requires a value to be present. If this is not the
	 * case, the method is not called at all.
	 */
	protected abstract double getPresentValueAsDouble(ETrafficLightColor color);

}
