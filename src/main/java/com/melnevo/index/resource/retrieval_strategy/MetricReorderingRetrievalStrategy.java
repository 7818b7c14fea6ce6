package com.melnevo.index.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;

/**
 * Shows the metrics of another strategy in another order: the schema, the entries (with their children) and the trend
 * are rearranged to the metrics that the ordering selects from the schema of the other strategy.
 */
public class MetricReorderingRetrievalStrategy implements IMetricRetrievalStrategy {

	/** The strategy whose metrics are rearranged. */
	private final IMetricRetrievalStrategy delegate;

	/** Selects the metrics of a schema in the order to show. */
	private final Function<MetricDirectorySchema, List<MetricDirectorySchemaEntry>> ordering;

	/** Constructor. */
	protected MetricReorderingRetrievalStrategy(IMetricRetrievalStrategy delegate,
			Function<MetricDirectorySchema, List<MetricDirectorySchemaEntry>> ordering) {
		this.delegate = delegate;
		this.ordering = ordering;
	}

	/**
	 * Shows the code metrics of the strategy in the default order: the size metrics first, then the others, each in
	 * their order in the schema. This also brings together the metrics of combined strategies.
	 */
	public static MetricReorderingRetrievalStrategy codeMetricsDefaultOrder(IMetricRetrievalStrategy strategy) {
		return new MetricReorderingRetrievalStrategy(strategy, schema -> schema.getEntries().stream()
				.sorted(Comparator.comparing(entry -> !entry.hasProperty(EMetricProperty.SIZE_METRIC))).toList());
	}

	/** Returns for each shown metric its position in the schema of the other strategy. */
	private int[] getPositions(MetricDirectorySchema schema) {
		List<MetricDirectorySchemaEntry> shown = ordering.apply(schema);
		int[] positions = new int[shown.size()];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = schema.getEntries().indexOf(shown.get(i));
		}
		return positions;
	}

	/** Returns the values at the positions (missing values are {@code null}). */
	private static Object[] rearrange(Object[] values, int[] positions) {
		Object[] result = new Object[positions.length];
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] < values.length) {
				result[i] = values[positions[i]];
			}
		}
		return result;
	}

	/** Returns the entry (and its children) with the values rearranged to the positions. */
	private static @Nullable MetricDirectoryEntry rearrange(@Nullable MetricDirectoryEntry entry, int[] positions) {
		if (entry == null) {
			return null;
		}
		MetricDirectoryEntry result = new MetricDirectoryEntry(entry.getUniformPath(),
				rearrange(entry.getValues(), positions));
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			result.setChildMetrics(child.getKey(), rearrange(child.getValue(), positions));
		}
		return result;
	}

	/** Returns the schema with the metrics rearranged. */
	private MetricDirectorySchema rearrange(MetricDirectorySchema schema) {
		MetricDirectorySchema result = new MetricDirectorySchema();
		ordering.apply(schema).forEach(result::addEntry);
		return result;
	}

	@Override
	public @Nullable MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		MetricDirectorySchemaEntry entry = delegate.getMetricDirectorySchemaEntry(metricName);
		if (entry == null || !ordering.apply(delegate.getMetricDirectorySchema()).contains(entry)) {
			return null;
		}
		return entry;
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return rearrange(delegate.getMetricDirectoryEntry(uniformPath, historyAccessOption),
				getPositions(delegate.getMetricDirectorySchema(historyAccessOption)));
	}

	@Override
	public boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return delegate.hasMetricDirectoryEntry(uniformPath, historyAccessOption);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		int[] positions = getPositions(delegate.getMetricDirectorySchema(historyAccessOption));
		List<MetricDirectoryEntry> result = new ArrayList<>();
		for (MetricDirectoryEntry entry : delegate.getMetricDirectoryEntries(uniformPathPrefixes,
				historyAccessOption)) {
			result.add(rearrange(entry, positions));
		}
		return result;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return rearrange(delegate.getMetricDirectorySchema());
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(long timestamp) throws StorageException {
		return rearrange(delegate.getMetricDirectorySchema(timestamp));
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		int[] positions = getPositions(delegate.getMetricDirectorySchema(end.getTimestamp()));
		return delegate.extractMetricHistory(uniformPath, start, end).stream()
				.map(entry -> new TrendEntry<>(entry.timestamp(), rearrange(entry.value(), positions)))
				.collect(Collectors.toCollection(ArrayList::new));
	}
}
