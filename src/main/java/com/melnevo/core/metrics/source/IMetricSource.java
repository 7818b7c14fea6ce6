package com.melnevo.core.metrics.source;

import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * The source of the values of one metric of a metric schema: either values computed in the index (partitions of the
 * metrics index) or values derived from other metrics of the same element. Metric sources are stored with the schema
 * (Java serialization), in the order of the schema's entries.
 */
public interface IMetricSource extends Serializable {

	/**
	 * Initializes the source with the offset of its metric in the schema (which already contains the metric's entry).
	 *
	 * @throws SolmeRioException
	 *             if the source does not fit the schema.
	 */
	void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException;

	/** Whether the values are derived from the other values of an element (otherwise they come from the index). */
	boolean isDerived();

	/**
	 * Computes the value of the metric for an element from the element's other values and stores it in the values
	 * array (at the source's offset).
	 *
	 * @param values
	 *            all values of the element, in schema order; values of earlier metrics are already computed.
	 * @param hasChildren
	 *            whether the element is a directory (its values are aggregated from its children).
	 * @param codeScopeNames
	 *            the code scopes of the element (with the number of files in each).
	 */
	void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
			CounterSet<String> codeScopeNames);

	/** Aggregates the values of the children of a directory to the value of the directory. */
	@Nullable
	Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry);
}
