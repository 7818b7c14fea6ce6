package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;

/**
 * Retrieves the metric values of the elements of one kind (code, tests, issues, ...), see
 * {@link MetricRetrievalStrategyFactory}.
 */
public interface IMetricRetrievalStrategy {

	/** Returns the schema entry of the metric, or {@code null} if the schema has no such metric. */
	@Nullable
	MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException;

	/** Returns the metric entry of the element (with its children), or {@code null} if there is none. */
	@Nullable
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns whether there is a metric entry for the element. */
	default boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getMetricDirectoryEntry(uniformPath, historyAccessOption) != null;
	}

	/** Returns the metric entries of all elements whose paths start with one of the prefixes. */
	List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/** Returns the latest metric schema. */
	MetricDirectorySchema getMetricDirectorySchema() throws StorageException;

	/** Returns the metric schema valid at the timestamp. */
	default MetricDirectorySchema getMetricDirectorySchema(long timestamp) throws StorageException {
		return getMetricDirectorySchema();
	}

	/** Returns the metric schema valid at the time the access option reads (the latest one for {@code null}). */
	default MetricDirectorySchema getMetricDirectorySchema(@Nullable HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (historyAccessOption == null) {
			return getMetricDirectorySchema();
		}
		return getMetricDirectorySchema(historyAccessOption.getTimestampOrMax());
	}

	/** Returns the history of the metric values of the element between the two commits. */
	List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException;

	/** Returns a retriever of the metric entries of single elements, as read with the access option. */
	default IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption) {
		return uniformPath -> getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(uniformPath),
				historyAccessOption);
	}
}
