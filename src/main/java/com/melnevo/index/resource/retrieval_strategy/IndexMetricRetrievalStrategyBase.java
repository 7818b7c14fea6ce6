/*
 * Answers metric lookups from the project's metric directory indices. The onlyHidden flag, fixed
 * at construction, picks both the index (hidden or public) and the matching schema. Directory
 * lookups strip the trailing slash, open the index for the given history option and, for single
 * entries, adjust the entry against the schema valid at that option's timestamp. Trend extraction
 * first resolves the commits to read: it starts at the first actual commit at or before the end
 * and walks first parents back to the start's timestamp. It then reads only those commits from a
 * trend index that the subclass supplies. Subclasses are expected to call verifyNotHiddenForTrend
 * before extracting a trend.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.ResourceServiceUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** Base class for metric retrieval strategies using the index. */
public abstract class IndexMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase
		implements IMetricRetrievalStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Whether to only consider metrics that are hidden, i.e. {@link MetricDirectoryIndex} if
	 * {@code onlyHidden=false} and {@link HiddenMetricDirectoryIndex} otherwise.
	 */
	protected final boolean onlyHidden;

	protected IndexMetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem,
			@Nullable User currentUser, IMetricSchemaRetriever schemaRetriever, boolean onlyHidden) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever);
		// Drives both openMetricDirectoryIndex and getMetricDirectorySchema, so the index and the
		// schema always come from the same visibility.
		this.onlyHidden = onlyHidden;
	}

	/**
	 * Opens either {@link MetricDirectoryIndex} or {@link HiddenMetricDirectoryIndex} depending on whether only hidden
	 * metrics are considered.
	 */
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (onlyHidden) {
			// The hidden index is opened by class alone, while the public one is also named
			// "metric-directory".
			return projectStorageSystem.openProjectIndex(HiddenMetricDirectoryIndex.class, historyAccessOption);
		}
		return projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metric-directory", historyAccessOption);
	}

	@Override
	public final MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// Uses the schema retrieved without a timestamp; a metric name missing from it yields
		// null.
		return getMetricDirectorySchemaEntry(
				getMetricDirectorySchema(), metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// getTimestampOrMax falls back to the maximum timestamp, so an option without a timestamp
		// gets the latest schema for adjusting the entry.
		MetricDirectorySchema schema = getMetricDirectorySchema(historyAccessOption.getTimestampOrMax());
		return getDirectMetricDirectoryEntry(openMetricDirectoryIndex(historyAccessOption), schema,
				stripPath(uniformPath), historyAccessOption);
	}

	@Override
	public boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// An existence check only; unlike getMetricDirectoryEntry, it loads no schema and adjusts
		// nothing.
		return hasDirectMetricDirectoryEntry(openMetricDirectoryIndex(historyAccessOption), stripPath(uniformPath),
				historyAccessOption);
	}

	/** Extracts a metric history from the given metric trend index. */
	protected List<TrendIndexBase.TrendEntry<Object[]>> extractTrend(MetricTrendIndex trendIndex,
			UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		List<CommitDescriptor> relevantCommits = getTrendRelevantCommits(start, end);
		// The trend index is keyed by the path's full string, trailing slash included, unlike
		// directory lookups, which strip it.
		return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
	}

	/** Returns the list of commits containing actual "real" commits between the given start and end commit. */
	protected List<CommitDescriptor> getTrendRelevantCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		// The commit descriptor index is opened with a null history option.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(
				CommitDescriptorIndex.class,
				null);
		// Searches back from end, not past start's timestamp, for an actual commit; if none
		// exists, end itself is used unchanged.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp())
				.orElse(end);
		// Follows first parents from realEnd back to start's timestamp and keeps only the plain
		// commit of each parented descriptor, in the order the index returns them.
		return CollectionUtils.map(
				commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd, start.getTimestamp()),
				ParentedCommitDescriptor::getCommit);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// A null or empty prefix list throws AssertionError before any index is opened.
		ensureNotNullOrEmpty(uniformPathPrefixes);
		MetricDirectoryIndexBase metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);
		// Unlike the single-entry lookup, these entries are returned without schema adjustment.
		return metricDirectoryIndex.getMetricDirectoryEntriesForUniformPathPrefixes(uniformPathPrefixes);
	}

	protected void verifyNotHiddenForTrend() {
		// Hidden metrics have no trend here, so a hidden-only instance throws instead of reading
		// the trend index.
		if (onlyHidden) {
			throw new UnsupportedOperationException("Trend is only available for non-hidden metrics");
		}
	}

	protected static MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(
			MetricDirectorySchema metricSchema, String metricName) {
		// The schema reports -1 for an unknown name, which maps to null rather than an exception.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return null;
		}
		return metricSchema.getEntry(valuePosition);
	}

	private static MetricDirectoryEntry getDirectMetricDirectoryEntry(MetricDirectoryIndexBase index,
			MetricDirectorySchema schema,
			String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// A null option yields null without reading the index.
		if (historyAccessOption == null) {
			return null;
		}

		MetricDirectoryEntry entry = index.getMetricDirectoryEntry(uniformPath);
		if (entry == null) {
			// A missing root entry (empty path) is expected and not logged; a missing entry for
			// any other path logs a warning and returns null.
			if (!StringUtils.isEmpty(uniformPath)) {
				LOGGER.warn("No entry metric directory entry found for: " + uniformPath);
			}
			return entry;
		}

		// Adjusts the entry's schema entries in place against the given schema before it is
		// returned.
		ResourceServiceUtils.adjustSchemaEntries(schema, entry);
		return entry;
	}

	private static boolean hasDirectMetricDirectoryEntry(MetricDirectoryIndexBase index, String uniformPath,
			@Nullable
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (historyAccessOption == null) {
			// A null option counts as no entry, without reading the index.
			return false;
		}
		return index.getMetricDirectoryEntry(uniformPath) != null;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(long timestamp) throws StorageException {
		// Mirrors openMetricDirectoryIndex, so schema positions refer to the same hidden or public
		// index.
		if (onlyHidden) {
			return schemaRetriever.getHiddenMetricSchema(timestamp);
		}
		return schemaRetriever.getPublicMetricSchema(timestamp);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		if (onlyHidden) {
			return schemaRetriever.getHiddenMetricSchema();
		}
		return schemaRetriever.getPublicMetricSchema();
	}
}
