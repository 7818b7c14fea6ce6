package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;

/** A {@link MetricValueBase} storing a {@link CounterSet} (counts of categorical values). */
@SuppressWarnings("rawtypes")
public class CounterSetMetricValue extends MetricValueBase<CounterSet> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public CounterSetMetricValue(
			@JsonProperty(MetricValueBase.SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(MetricValueBase.VALUE_PROPERTY) @Nullable CounterSet value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	/** The double value of a counter set is the sum of its counts. */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRawValue().getTotal();
	}
}
