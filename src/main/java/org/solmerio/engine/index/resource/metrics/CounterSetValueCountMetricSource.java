package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.core.metrics.source.DerivedMetricSourceBase;

/**
 * A numeric metric that counts how often some values occur in a counter-set-valued metric of the same element (the
 * sum of their counts).
 */
public class CounterSetValueCountMetricSource extends DerivedMetricSourceBase {

	private static final long serialVersionUID = 1L;

	/** The offset of the counter set metric. */
	private final int counterSetMetricOffset;

	/** The values of the counter set whose counts are summed up. */
	private final String[] valuesToAggregate;

	/** Constructor. */
	public CounterSetValueCountMetricSource(int counterSetMetricOffset, String[] valuesToAggregate) {
		this.counterSetMetricOffset = counterSetMetricOffset;
		this.valuesToAggregate = valuesToAggregate;
	}

	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(counterSetMetricOffset, schema, EMetricValueType.COUNTER_SET);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
			CounterSet<String> codeScopeNames) {
		if (!(values[counterSetMetricOffset] instanceof CounterSet<?> counterSet)) {
			values[offset] = null;
			return;
		}
		double count = 0;
		for (String value : valuesToAggregate) {
			count += ((CounterSet<String>) counterSet).getValue(value);
		}
		values[offset] = count;
	}
}
