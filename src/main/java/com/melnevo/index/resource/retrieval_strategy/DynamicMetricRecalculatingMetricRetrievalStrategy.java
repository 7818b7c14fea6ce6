/*
 * Wraps one strategy and, for each entry that has children, replaces the stored values with values
 * aggregated from its children, metric by metric. The aggregation uses the delegate's schema at
 * the same history option. Single lookups and lookups by prefix both go through this
 * recalculation. Schema queries, existence checks and metric history pass through unchanged, so
 * trend values are the delegate's stored ones.
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.source.MetricAggregationUtils;

/**
 * Recalculates the values of the elements with children (e.g. the results of a query) from the values of their
 * children, by the aggregation of each metric, instead of taking the values the other strategy stored for them.
 */
public class DynamicMetricRecalculatingMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/** The strategy whose values are recalculated. */
	private final IMetricRetrievalStrategy delegate;

	/** Constructor. */
	public DynamicMetricRecalculatingMetricRetrievalStrategy(IMetricRetrievalStrategy delegate) {
		this.delegate = delegate;
	}

	/** Recalculates the values of the entry from its children, if it has any. */
	private static @Nullable MetricDirectoryEntry recalculate(@Nullable MetricDirectoryEntry entry,
			MetricDirectorySchema schema) {
		// Null entries and entries without children come back as they are.
		if (entry == null || !entry.hasChildren()) {
			return entry;
		}
		// There is one value per schema entry, so the array length follows the schema, not the
		// length of the stored values.
		Object[] values = new Object[schema.size()];
		for (int i = 0; i < values.length; i++) {
			List<Object> childValues = new ArrayList<>();
			// Collects the value of metric i from every child; the aggregation is then chosen by
			// the value type in the schema entry at i.
			entry.appendChildValues(i, childValues);
			values[i] = MetricAggregationUtils.aggregateByValueType(childValues, schema.getEntry(i));
		}
		// The entry is changed in place and the same object is returned, so every holder of this
		// object sees the new values.
		entry.setValues(values);
		return entry;
	}

	@Override
	public @Nullable MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		return delegate.getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return recalculate(delegate.getMetricDirectoryEntry(uniformPath, historyAccessOption),
				delegate.getMetricDirectorySchema(historyAccessOption));
	}

	@Override
	public boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return delegate.hasMetricDirectoryEntry(uniformPath, historyAccessOption);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(historyAccessOption);
		List<MetricDirectoryEntry> entries = delegate.getMetricDirectoryEntries(uniformPathPrefixes,
				historyAccessOption);
		// The return value can be ignored because recalculate changes each entry in place, and the
		// delegate's own list is returned.
		entries.forEach(entry -> recalculate(entry, schema));
		return entries;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return delegate.getMetricDirectorySchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(long timestamp) throws StorageException {
		return delegate.getMetricDirectorySchema(timestamp);
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		// History is not recalculated, so each trend point of a parent carries the delegate's
		// value.
		return delegate.extractMetricHistory(uniformPath, start, end);
	}
}
