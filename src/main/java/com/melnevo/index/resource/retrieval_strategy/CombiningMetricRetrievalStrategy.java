/*
 * Merges several metric strategies into one by position. The combined schema lists each strategy's
 * metrics in strategy order, and every combined value array is made of one slice per strategy,
 * each as long as that strategy's schema. Results per path or per timestamp are first grouped into
 * lists indexed by strategy, with null where a strategy has nothing. concatenate then flattens
 * these lists and fills the gaps with schema default values. The combined schema and the value
 * slices must follow the same strategy order, or metrics and values no longer line up.
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;

/**
 * Shows the metrics of several strategies side by side: the schema is the concatenation of their schemas, and the
 * values of an element are the concatenation of their values (the default values where a strategy has none).
 */
public class CombiningMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/** The combined strategies, in the order of their metrics. */
	private final List<IMetricRetrievalStrategy> strategies;

	/** Constructor. */
	public CombiningMetricRetrievalStrategy(List<IMetricRetrievalStrategy> strategies) {
		this.strategies = strategies;
	}

	@Override
	public @Nullable MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		// The first strategy that knows the metric wins, so a name used by several strategies
		// resolves to the entry of the earliest one.
		for (IMetricRetrievalStrategy strategy : strategies) {
			MetricDirectorySchemaEntry entry = strategy.getMetricDirectorySchemaEntry(metricName);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Each strategy's schema is read with the same history option as its entry, and that
		// schema sizes the strategy's slice.
		List<MetricDirectorySchema> schemas = new ArrayList<>();
		List<@Nullable MetricDirectoryEntry> entries = new ArrayList<>();
		for (IMetricRetrievalStrategy strategy : strategies) {
			schemas.add(strategy.getMetricDirectorySchema(historyAccessOption));
			entries.add(strategy.getMetricDirectoryEntry(uniformPath, historyAccessOption));
		}
		return combine(uniformPath.toString(), schemas, entries);
	}

	@Override
	public boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Returns true as soon as any strategy has an entry; later strategies are not asked.
		for (IMetricRetrievalStrategy strategy : strategies) {
			if (strategy.hasMetricDirectoryEntry(uniformPath, historyAccessOption)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectorySchema> schemas = new ArrayList<>();
		// The LinkedHashMap keeps paths in the order they were first returned, and list position i
		// stands for strategy i.
		Map<String, List<@Nullable MetricDirectoryEntry>> entriesByPath = new LinkedHashMap<>();
		for (int i = 0; i < strategies.size(); i++) {
			IMetricRetrievalStrategy strategy = strategies.get(i);
			schemas.add(strategy.getMetricDirectorySchema(historyAccessOption));
			for (MetricDirectoryEntry entry : strategy.getMetricDirectoryEntries(uniformPathPrefixes,
					historyAccessOption)) {
				List<@Nullable MetricDirectoryEntry> entries = entriesByPath.computeIfAbsent(entry.getUniformPath(),
						path -> new ArrayList<>());
				// Pads with null for the earlier strategies that did not return the path, so this
				// entry lands at index i; this holds as long as each strategy lists a path at most
				// once. Example: with three strategies and a path returned only by strategy 1, the
				// list becomes [null, e] here and [null, e, null] after the final padding.
				while (entries.size() < i) {
					entries.add(null);
				}
				entries.add(entry);
			}
		}
		List<MetricDirectoryEntry> result = new ArrayList<>();
		for (Map.Entry<String, List<@Nullable MetricDirectoryEntry>> entries : entriesByPath.entrySet()) {
			// Pads for the strategies after the last one that returned the path, so every list has
			// exactly one slot per strategy before combining.
			while (entries.getValue().size() < strategies.size()) {
				entries.getValue().add(null);
			}
			result.add(combine(entries.getKey(), schemas, entries.getValue()));
		}
		return result;
	}

	/** Combines the entries of the strategies (each with its schema), or returns {@code null} if all are missing. */
	private static @Nullable MetricDirectoryEntry combine(String uniformPath, List<MetricDirectorySchema> schemas,
			List<@Nullable MetricDirectoryEntry> entries) {
		// Only a path that no strategy has gives null; a single entry is enough for a combined
		// result.
		if (entries.stream().allMatch(entry -> entry == null)) {
			return null;
		}
		List<Object[]> values = new ArrayList<>();
		// The children are the union over all strategies, in the order first seen.
		Set<String> children = new LinkedHashSet<>();
		for (MetricDirectoryEntry entry : entries) {
			// A missing entry contributes null, which concatenate turns into defaults for that
			// strategy's metrics.
			values.add(entry == null ? null : entry.getValues());
			if (entry != null) {
				children.addAll(entry.getChildMetricsMap().keySet());
			}
		}
		MetricDirectoryEntry result = new MetricDirectoryEntry(uniformPath, concatenate(schemas, values));
		for (String child : children) {
			List<Object[]> childValues = new ArrayList<>();
			for (MetricDirectoryEntry entry : entries) {
				// A child missing from one strategy's child map gets that strategy's default
				// values in its slice.
				childValues.add(entry == null ? null : entry.getChildMetricsMap().get(child));
			}
			result.setChildMetrics(child, concatenate(schemas, childValues));
		}
		return result;
	}

	/** Concatenates the values of the strategies, using the default values of their schemas for missing ones. */
	private static Object[] concatenate(List<MetricDirectorySchema> schemas, List<Object @Nullable []> values) {
		List<Object> result = new ArrayList<>();
		for (int i = 0; i < schemas.size(); i++) {
			MetricDirectorySchema schema = schemas.get(i);
			Object[] strategyValues = values.get(i);
			// Each slice has exactly schema.size() values, so the result length is always the sum
			// of the schema sizes. Values beyond a schema's size are left out, and missing
			// trailing values take defaults. Example: schema sizes 2 and 1 with values [[5, 7],
			// null] give [5, 7, d], where d is the default of the second schema's only metric.
			for (int j = 0; j < schema.size(); j++) {
				if (strategyValues != null && j < strategyValues.length) {
					result.add(strategyValues[j]);
				} else {
					result.add(schema.getEntry(j).getValueType().getDefaultValue());
				}
			}
		}
		return result.toArray();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		MetricDirectorySchema result = new MetricDirectorySchema();
		for (IMetricRetrievalStrategy strategy : strategies) {
			// Entries are appended in strategy order, matching the slice order that concatenate
			// builds.
			strategy.getMetricDirectorySchema().getEntries().forEach(result::addEntry);
		}
		return result;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(long timestamp) throws StorageException {
		MetricDirectorySchema result = new MetricDirectorySchema();
		for (IMetricRetrievalStrategy strategy : strategies) {
			strategy.getMetricDirectorySchema(timestamp).getEntries().forEach(result::addEntry);
		}
		return result;
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		List<MetricDirectorySchema> schemas = new ArrayList<>();
		// The TreeMap sorts timestamps in ascending order, so the merged trend is in time order
		// whatever order the strategies return.
		Map<Long, List<Object @Nullable []>> valuesByTimestamp = new TreeMap<>();
		for (int i = 0; i < strategies.size(); i++) {
			IMetricRetrievalStrategy strategy = strategies.get(i);
			// Every slice is sized by the strategy's schema at the end commit, for older trend
			// points as well.
			schemas.add(strategy.getMetricDirectorySchema(end.getTimestamp()));
			for (TrendEntry<Object[]> entry : strategy.extractMetricHistory(uniformPath, start, end)) {
				List<Object @Nullable []> values = valuesByTimestamp.computeIfAbsent(entry.timestamp(),
						timestamp -> new ArrayList<>());
				// Same padding as for directory entries, so the value of strategy i lands at index
				// i.
				while (values.size() < i) {
					values.add(null);
				}
				values.add(entry.value());
			}
		}
		List<TrendEntry<Object[]>> result = new ArrayList<>();
		valuesByTimestamp.forEach((timestamp, values) -> {
			// A timestamp known to only some strategies gets default values for the others, not
			// their last earlier value.
			while (values.size() < strategies.size()) {
				values.add(null);
			}
			result.add(new TrendEntry<>(timestamp, concatenate(schemas, values)));
		});
		return result;
	}
}
