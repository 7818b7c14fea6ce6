/*
 * Serves one numeric metric per stored query, counting the issues that the query matches.
 * Directory lookups take each path prefix and walk its container children through a resolution
 * strategy to collect the query leaves. Each leaf, plus the prefix itself, is then turned into an
 * entry. History lookups strip the query type's path prefix to find the stored query, evaluate its
 * issue trend between two commits and wrap each point as a single-value trend entry. The schema is
 * fixed at one summed size metric, and subclasses supply its name and the history index that
 * queries run against.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyBase;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.user.User;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.QueryableEntityUtils.QueryContext;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for query based metrics.
 */
public abstract class StoredQueryMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The type of the stored query
	 */
	protected final EStoredQueryType storedQueryType;

	/**
	 * Creates a new instance.
	 */
	protected StoredQueryMetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
												     GlobalStorageSystem globalStorageSystem, User user,
												     EStoredQueryType storedQueryType) {
		// The schema retriever passed up is empty because this class builds its schema itself in
		// createMetricSchema.
		super(projectStorageSystem, globalStorageSystem, user,
				new IMetricSchemaRetriever.EmptySchemaRetriever());

		this.storedQueryType = storedQueryType;
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// The null option is harmless because both schema overloads ignore their argument. The
		// schema has one entry, so only the name from getBasicMetricName matches, and any other
		// name returns null.
		return getMetricDirectorySchema(null).getAllEntries().stream().filter(entry -> entry.getName().equals(metricName)).findFirst().orElse(null);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes, HistoryAccessOption historyAccessOption) throws StorageException {
		ensureNotNullOrEmpty(uniformPathPrefixes);
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		for (String uniformPathPrefix : uniformPathPrefixes) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathPrefix);

			IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory.getStrategy(uniformPath, projectStorageSystem);
			// The walk returns a new HashSet, so the prefix path can be added to it and looked up
			// as well. Duplicates collapse within one prefix, but overlapping prefixes in the list
			// can produce repeated entries.
			Set<UniformPath> issuePaths = getIssueQueryPaths(uniformPath, resourceResolutionStrategy);
			issuePaths.add(uniformPath);

			for (UniformPath issuePath : issuePaths) {
				entries.addAll(getMetricDirectoryEntries(issuePath, historyAccessOption));
			}

		}
		return entries;
	}

	/**
	 * Gets the directory entry for metrics based on a query path.
	 */
	protected List<MetricDirectoryEntry> getMetricDirectoryEntries(UniformPath queryPath, HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryEntry entry = getMetricDirectoryEntry(queryPath, historyAccessOption);
		// skip queries not matching the access option
		if (entry == null) {
			return Collections.emptyList();
		}
		// A present entry is returned as an immutable one-element list.
		return List.of(entry);
	}

	/**
	 * Returns a list of all UniformPaths of the queries under the current path.
	 */
	@VisibleForTesting
	/* package */ static Set<UniformPath> getIssueQueryPaths(UniformPath uniformPath, IResourceResolutionStrategy resourceResolutionStrategy) throws StorageException {
		// Query leaves found under the start path; the start path is included only if a child
		// listing returns it.
		Set<UniformPath> result = new HashSet<>();

		// Works as a worklist of containers still to expand.
		Set<UniformPath> containersToProcess = new HashSet<>();
		containersToProcess.add(uniformPath);

		while (!containersToProcess.isEmpty()) {
			UniformPath element = CollectionUtils.getAny(containersToProcess);
			Map<String, EResourceType> resourceTypes = resourceResolutionStrategy.getResourceChildTypesForPath(element, true, null);
			for (Entry<String, EResourceType> resourceTypeEntry : resourceTypes.entrySet()) {
				UniformPath resourcePath = UniformPathCompatibilityUtil.convert(resourceTypeEntry.getKey());
				// For example, if the root lists container "a" and leaf "q1", and "a" lists leaf
				// "a/q2", the result is {q1, a/q2}.
				if (resourceTypeEntry.getValue() == EResourceType.CONTAINER) {
					containersToProcess.add(resourcePath);
				} else {
					result.add(resourcePath);
				}
			}
			// The element is removed only after its children are added, so a child equal to the
			// element itself is not queued again.
			containersToProcess.remove(element);
		}
		return result;
	}


	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		return createMetricSchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return createMetricSchema();
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// An unknown query throws IllegalArgumentException here and is not caught, unlike in
		// getIssueIds.
		StoredQueryDescriptor queryDescriptor = getQueryDescriptorForPath(uniformPath, getStoredQueryIndex(), getPathPrefixWithSeparator());

		// The history index is chosen by the end commit. The context spans the start and end
		// timestamps on the end commit's branch.
		return convertIssueTrend(QueryableEntityUtils.getIssueTrend(getHistoryIndex(end), queryDescriptor.getQuery(),
				new QueryContext(projectStorageSystem, globalStorageSystem, currentUser, getStoredQueryIndex(), start.getTimestamp(), end.getTimestamp(), end.getBranchName(), false)));
	}

	/**
	 * Gets the descriptor of the stored query the uniform path represents
	 */
	protected static StoredQueryDescriptor getQueryDescriptorForPath(UniformPath uniformPath, StoredQueryIndex metricIndex, String pathWithSeparator) throws StorageException {
		// For example, a path made of the prefix, the separator and "open" yields the stored query
		// name "open".
		String queryPath = StringUtils.stripPrefix(uniformPath.toString(), pathWithSeparator);

		return metricIndex.getQuery(queryPath)
				.orElseThrow(() -> new IllegalArgumentException("Unknown metric: " + uniformPath));
	}

	/**
	 * Converts the issue trend format to the expected format
	 */
	private static List<TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			// The pair's first element is the entry key, and its second is wrapped as a
			// one-element value array so it matches the single-entry schema.
			TrendEntry<Object[]> trendEntry = new TrendEntry<>(trend.getFirst(i), new Object[]{trend.getSecond(i)});
			result.add(trendEntry);
		}
		return result;
	}

	/**
	 * Provides base information about a metric.
	 */
	protected static MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds, UniformPath uniformPath,
																  int metricDirectoryEntryTotalSize) {
		// issueIds must not be null. getIssueIds returns null when a query fails, so callers check
		// for null before calling this.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(),
				metricDirectoryEntryTotalSize);

		// Slot 0 is the only schema entry. For example, three matching ids give the value 3.0.
		entry.setValue(0, (double) issueIds.size());

		return entry;
	}

	/**
	 * Computes a list of issue ids for a given path
	 *
	 * @param uniformPath path to compute ids for
	 * @return list of ids
	 */
	protected List<String> getIssueIds(UniformPath uniformPath, IKeyedObjectIndex<?> historyIndex, HistoryAccessOption historyAccessOption) throws StorageException {
		try {
			// The root path is not a query, so every id in the history index counts and no query
			// is evaluated.
			if (uniformPath.isRoot()) {
				return new ArrayList<>(historyIndex.getAllIds());
			} else {
				// The stored query is read from the query index of this timestamp-bound context,
				// not from getStoredQueryIndex, so it reflects the state selected by the access
				// option.
				QueryContext queryContext = QueryContext.ofTimestamp(
						projectStorageSystem, globalStorageSystem, currentUser, storedQueryType, historyAccessOption);
				StoredQueryDescriptor storedQueryDescriptor = getQueryDescriptorForPath(
						uniformPath, queryContext.queryIndex(), getPathPrefixWithSeparator());
				String query = storedQueryDescriptor.getQuery();
				return QueryEngine.selectIds(historyIndex, query, queryContext);
			}
		} catch (QueryParsingException | IllegalArgumentException | QueryCompilationException e) {
			LOGGER.warn("Metric query evaluation failed: " + e);
			return null;
		}
	}

	/**
	 * Creates a metric schema used to describe the query metrics.
	 */
	protected MetricDirectorySchema createMetricSchema() throws StorageException {
		// SUM aggregation lets the issue counts of child paths add up at their containers. The
		// metric is flagged as a size metric that is neutral for quality.
		MetricDirectorySchemaEntry entry = new MetricDirectorySchemaEntry(
				getBasicMetricName(), "Number of issues matching the criteria",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL));
		return new MetricDirectorySchema(List.of(entry));
	}

	/**
	 * Returns the name of the size metric used for this type of query
	 */
	protected abstract String getBasicMetricName();

	/**
	 * Returns the path prefix used
	 */
	protected final String getPathPrefix() {
		// The prefix depends only on the stored query type fixed at construction.
		return storedQueryType.getUniformPathType().getPrefix();
	}

	/**
	 * Returns the path prefix and separator used
	 */
	protected final String getPathPrefixWithSeparator() {
		// The prefix and separator together are what getQueryDescriptorForPath strips to obtain
		// the query name.
		return getPathPrefix() + UniformPathUtils.SEPARATOR;
	}

	/**
	 * Opens a {@link StoredQueryIndex} for the queries used
	 */
	protected final StoredQueryIndex getStoredQueryIndex() throws StorageException {
		// The index is opened on each call, and extractMetricHistory calls this twice.
		return StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType);
	}

	/**
	 * Returns the index of queryable elements added by the resources matched
	 */
	protected abstract IKeyedObjectIndex<?> getHistoryIndex(CommitDescriptor end) throws StorageException;

}
