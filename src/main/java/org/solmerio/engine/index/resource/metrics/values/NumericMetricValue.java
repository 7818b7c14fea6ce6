package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A {@link MetricValueBase} storing a double.
 * <p>
 * It comprises the concrete value and additional schema information.
 */
public class NumericMetricValue extends MetricValueBase<Double> {
	/** Serial Version UID. */
	private static final long serialVersionUID = 1771817445263976660L;

	/** Number format pattern for numeric values. */
	private static final String NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE = "###.###";

	/** Constructor. */
	@JsonCreator
	public NumericMetricValue(
			@JsonProperty(MetricValueBase.SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(MetricValueBase.VALUE_PROPERTY) Double value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}
		// The pattern prints at most three fraction digits without grouping. For example,
		// 1234.56789 becomes "1234.568" and 2.0 becomes "2".
		return createNumberFormat(NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE).format(getRawValue());
	}

	/**
	 * Creates a number format object using the given pattern and the US locale.
	 */
	public static DecimalFormat createNumberFormat(String pattern) {
		// The US locale fixes '.' as the decimal separator regardless of the default locale. A new
		// instance is built per call because DecimalFormat is not thread-safe.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		// The pattern replaces the locale's default pattern but keeps the US symbols.
		decimalFormat.applyPattern(pattern);
		return decimalFormat;
	}

	/** {@inheritDoc} */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRawValue().doubleValue();
	}

}
