/*
 * Derives a numeric metric by scaling another numeric metric of the same element by a fixed
 * factor. init checks that both this metric's slot and the source slot are numeric in the schema;
 * generateValue then reads the source slot of the shared values array and writes the product into
 * this metric's own slot.
 */
package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.core.metrics.source.DerivedMetricSourceBase;

/** A metric whose value is another numeric metric of the same element multiplied by a fixed factor. */
public class NormalizationMetricSource extends DerivedMetricSourceBase {

	private static final long serialVersionUID = 1L;

	/** The offset of the metric that is multiplied. */
	private final int metricOffset;

	/** The factor. */
	private final double normalizationFactor;

	/** Constructor. */
	public NormalizationMetricSource(int metricOffset, double normalizationFactor) {
		this.metricOffset = metricOffset;
		this.normalizationFactor = normalizationFactor;
	}

	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(metricOffset, schema, EMetricValueType.NUMERIC);
	}

	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
			CounterSet<String> codeScopeNames) {
		// Example: a source value of 12.0 with factor 0.5 gives 6.0.
		if (values[metricOffset] instanceof Double value) {
			values[offset] = value * normalizationFactor;
		} else {
			// Without a Double source value, this slot is overwritten with null.
			values[offset] = null;
		}
	}
}
