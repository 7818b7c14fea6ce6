/*
 * Answers every metric query for execution units with an empty result: no schema entry, an empty
 * schema, entries that carry no metric values, and no history. Callers therefore receive valid
 * objects rather than nulls for entries, schemas and trends.
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;

/**
 * {@link IMetricRetrievalStrategy} for the units tests were executed in (e.g. hosts). They have no metrics of their
 * own: their entries and schema are empty.
 */
public class ExecutionUnitMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	@Override
	public @Nullable MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) {
		// Null for every name, which matches the empty schema that getMetricDirectorySchema
		// returns.
		return null;
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) {
		// The entry is never null, so the inherited hasMetricDirectoryEntry reports true for every
		// path.
		return new MetricDirectoryEntry(uniformPath.toString(), 0);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) {
		// Each prefix itself becomes one entry path, and no elements below it are looked up. An
		// empty prefix list yields an empty, unmodifiable list.
		return uniformPathPrefixes.stream().map(prefix -> new MetricDirectoryEntry(prefix, 0)).toList();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() {
		return new MetricDirectorySchema();
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) {
		// No trend points for any path or commit range.
		return List.of();
	}
}
