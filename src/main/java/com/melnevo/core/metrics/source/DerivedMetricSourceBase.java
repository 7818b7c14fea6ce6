package com.melnevo.core.metrics.source;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Base class of metric sources whose values are derived from other metrics of the same element. Derived metrics may
 * only refer to metrics with a smaller offset, which are computed first.
 */
public abstract class DerivedMetricSourceBase implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** The offset of the metric of this source in the schema (and in the values arrays). */
	protected int offset;

	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		this.offset = ownOffset;
	}

	@Override
	public boolean isDerived() {
		return true;
	}

	/**
	 * Checks that the metric at the given offset exists, was defined before this source's metric (or is it), and has
	 * the expected value type.
	 */
	protected void expectMetricType(int metricOffset, MetricDirectorySchema schema, EMetricValueType expectedType)
			throws SolmeRioException {
		if (metricOffset < 0 || metricOffset >= schema.size()) {
			throw new SolmeRioException("Metric offset " + metricOffset + " is not part of the schema (size "
					+ schema.size() + ").");
		}
		if (metricOffset > offset) {
			throw new SolmeRioException("Metric at offset " + offset + " may only use metrics defined before it, "
					+ "but uses the metric at offset " + metricOffset + ".");
		}
		MetricDirectorySchemaEntry entry = schema.getEntry(metricOffset);
		if (entry.getValueType() != expectedType) {
			throw new SolmeRioException("Metric " + entry.getName() + " has type " + entry.getValueType()
					+ ", expected " + expectedType + ".");
		}
	}

	/** Derived values of directories are by default aggregated like index values (by the value type). */
	@Override
	public @Nullable Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		return MetricAggregationUtils.aggregateByValueType(values, schemaEntry);
	}
}
