package com.melnevo.core.metrics.source;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A parent node of metrics calculated in the index.
 * This class only holds information for metrics aggregation. Metric values are calculated in the index.
 */
@IndexValueClass
public class IndexMetricSource implements IMetricSource {

	/** Version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The metric partition this metric source corresponds to.
	 */
	private final String metricPartition;

	/** {@link IndexMetricSource} constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Return the metric partition represented by this metric source. */
	public String getMetricPartition() {
		return metricPartition;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int metricOffset, MetricDirectorySchema schema) {
		// Verify that the aggregation is supported by the given value type.
		MetricDirectorySchemaEntry entry = schema.getEntry(metricOffset);
		// Fails at init for a schema whose value type cannot perform its configured aggregation,
		// before any values are aggregated.
		CCSMAssert.isTrue(entry.getValueType().supportsAggregation(entry.getAggregation()),
				"Unsupported combination of aggregation and type for metric " + entry.getName());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		return false;
	}

	/** Does nothing as all values are calculated in the Index. */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
							  CounterSet<String> codeScopeNames) {
		// We do nothing here.
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		Object result = MetricAggregationUtils.aggregateByValueType(values, schemaEntry);
		// When nothing of the right type could be aggregated, the value type's default is returned
		// instead of null, except for NONE, which always stays null.
		if (result == null && schemaEntry.getAggregation() != EAggregation.NONE) {
			return schemaEntry.getValueType().getDefaultValue();
		}
		return result;

	}
}
