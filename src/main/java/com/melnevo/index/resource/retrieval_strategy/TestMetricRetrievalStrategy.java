/*
 * Serves test metrics that are stored once per partition, under paths of the form
 * type/partition/rest. For a requested element, getPartitionedPaths expands its path into one path
 * per partition. The entries under those paths are read from "test-execution-metric-directory",
 * and aggregate merges them into one entry under the unpartitioned path, with children merged the
 * same way through removePartition. History is merged per timestamp in the same manner from
 * "test-execution-metric-trend".
 */
package com.melnevo.index.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.metrics.source.MetricAggregationUtils;
import com.melnevo.core.user.User;
import com.melnevo.index.testimpact.TestMetricsSynchronizer;

/**
 * {@link IMetricRetrievalStrategy} for the metrics of test implementations and executions. The metrics are stored per
 * partition (below {@code <type>/<partition>/...}, see {@link TestMetricsSynchronizer#getPartitionedPath}); the values
 * of an element are aggregated over the requested partitions (all partitions if none are given).
 */
public class TestMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** The partitions to aggregate, or {@code null} for all. */
	private final @Nullable Set<String> partitions;

	/** Constructor. */
	public TestMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, @Nullable Set<String> partitions,
			IMetricSchemaRetriever schemaRetriever) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, false);
		// When this is null, getPartitionedPaths discovers the partitions from the index on every
		// call.
		this.partitions = partitions;
	}

	@Override
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "test-execution-metric-directory",
				historyAccessOption);
	}

	/** Returns the paths of the element in the partitions. */
	private List<String> getPartitionedPaths(MetricDirectoryIndexBase index, String uniformPath)
			throws StorageException {
		// The first segment is the element type; writing the separator as /, the path "t/a/b"
		// gives "t".
		String type = StringUtils.getFirstPart(uniformPath, UniformPathUtils.SEPARATOR);
		List<String> result = new ArrayList<>();
		// With fixed partitions the index is not consulted, so paths are produced even for
		// partitions that hold no data. Null entries for those are dropped later.
		if (partitions != null) {
			partitions.forEach(partition -> result.add(TestMetricsSynchronizer.getPartitionedPath(partition,
					uniformPath)));
			return result;
		}
		// Without fixed partitions, the child keys of the type's entry serve as the partition
		// roots. If the type has no entry the result is empty, and callers then return null or an
		// empty list.
		MetricDirectoryEntry typeEntry = index.getMetricDirectoryEntry(type);
		if (typeEntry != null) {
			// For example, type "t" and path "t/a/b" give "a/b", while the path "t" alone gives
			// "".
			String pathWithoutType = StringUtils.stripPrefix(StringUtils.stripPrefix(uniformPath, type),
					UniformPathUtils.SEPARATOR);
			for (String partitionPath : typeEntry.getChildMetricsMap().keySet()) {
				// For example, the child "t/p1" and the rest "a/b" give "t/p1/a/b". With an empty
				// rest, the trailing separator of "t/p1/" is stripped, leaving "t/p1".
				result.add(StringUtils.stripSuffix(partitionPath + UniformPathUtils.SEPARATOR + pathWithoutType,
						UniformPathUtils.SEPARATOR));
			}
		}
		return result;
	}

	/** Returns the path without the partition segment (the second one). */
	private static String removePartition(String partitionedPath) {
		// A limit of 3 keeps everything after the second separator as one segment. For example,
		// "t/p1/a/b" splits into "t", "p1" and "a/b", which gives "t/a/b".
		String[] segments = partitionedPath.split(UniformPathUtils.SEPARATOR, 3);
		if (segments.length < 3) {
			// A path with fewer than three segments, such as the partition root "t/p1", maps to
			// the type "t" alone.
			return segments[0];
		}
		return segments[0] + UniformPathUtils.SEPARATOR + segments[2];
	}

	@Override
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryIndexBase index = openMetricDirectoryIndex(historyAccessOption);
		String path = stripPath(uniformPath);
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		for (MetricDirectoryEntry entry : index.getMetricDirectoryEntries(getPartitionedPaths(index, path))) {
			// Null elements, such as a partition with no entry for the path, are skipped.
			if (entry != null) {
				entries.add(entry);
			}
		}
		if (entries.isEmpty()) {
			// Null only when no partition holds the element, which makes the inherited
			// hasMetricDirectoryEntry false.
			return null;
		}
		// The value arrays are aggregated against the schema at the access option's timestamp, so
		// their positions are read by that schema.
		return aggregate(path, entries, getMetricDirectorySchema(historyAccessOption.getTimestampOrMax()));
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ensureNotNullOrEmpty(uniformPathPrefixes);
		MetricDirectoryIndexBase index = openMetricDirectoryIndex(historyAccessOption);
		List<String> partitionedPrefixes = new ArrayList<>();
		for (String prefix : uniformPathPrefixes) {
			partitionedPrefixes.addAll(getPartitionedPaths(index, prefix));
		}
		// No partition paths means there is nothing to read.
		if (partitionedPrefixes.isEmpty()) {
			return List.of();
		}
		Map<String, List<MetricDirectoryEntry>> entriesByPath = new LinkedHashMap<>();
		// Entries from all partitions are grouped by unpartitioned path. The LinkedHashMap keeps
		// each path at the position where the index first returned it.
		for (MetricDirectoryEntry entry : index.getMetricDirectoryEntriesForUniformPathPrefixes(partitionedPrefixes)) {
			entriesByPath.computeIfAbsent(removePartition(entry.getUniformPath()), path -> new ArrayList<>())
					.add(entry);
		}
		MetricDirectorySchema schema = getMetricDirectorySchema(historyAccessOption.getTimestampOrMax());
		List<MetricDirectoryEntry> result = new ArrayList<>();
		entriesByPath.forEach((path, entries) -> result.add(aggregate(path, entries, schema)));
		return result;
	}

	/** Aggregates the entries of the element in the partitions (and those of its children). */
	private static MetricDirectoryEntry aggregate(String uniformPath, List<MetricDirectoryEntry> entries,
			MetricDirectorySchema schema) {
		// Children are keyed by unpartitioned path, so "t/p1/a" and "t/p2/a" merge into "t/a".
		Map<String, List<Object[]>> childValues = new LinkedHashMap<>();
		List<Object[]> values = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			values.add(entry.getValues());
			entry.getChildMetricsMap().forEach((child, childEntryValues) -> childValues
					.computeIfAbsent(removePartition(child), path -> new ArrayList<>()).add(childEntryValues));
		}
		MetricDirectoryEntry result = new MetricDirectoryEntry(uniformPath, aggregate(values, schema));
		childValues.forEach((child, valuesOfChild) -> result.setChildMetrics(child, aggregate(valuesOfChild, schema)));
		return result;
	}

	/** Aggregates the value arrays per metric of the schema. */
	private static Object[] aggregate(List<Object[]> values, MetricDirectorySchema schema) {
		// The length follows the schema, not the arrays. Shorter arrays contribute nothing at the
		// positions they lack, and positions beyond the schema are ignored.
		Object[] result = new Object[schema.size()];
		for (int i = 0; i < result.length; i++) {
			List<Object> metricValues = new ArrayList<>();
			for (Object[] valueArray : values) {
				// Null values are left out, so a metric present in only one partition aggregates
				// just that value. If no partition has a value, an empty list is passed on.
				if (i < valueArray.length && valueArray[i] != null) {
					metricValues.add(valueArray[i]);
				}
			}
			// How the values combine is decided by MetricAggregationUtils from the schema entry at
			// the same position.
			result[i] = MetricAggregationUtils.aggregateByValueType(metricValues, schema.getEntry(i));
		}
		return result;
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class,
				"test-execution-metric-trend", null);
		List<CommitDescriptor> commits = getTrendRelevantCommits(start, end);
		Map<Long, List<Object[]>> valuesByTimestamp = new TreeMap<>();
		// Partitions are read from the directory index as of the end commit, so a partition that
		// existed only earlier is not included.
		for (String path : getPartitionedPaths(openMetricDirectoryIndex(HistoryAccessOption.readCommit(end)),
				stripPath(uniformPath))) {
			for (TrendEntry<Object[]> entry : trendIndex.extractTrend(path, commits)) {
				// The TreeMap orders timestamps ascending and merges the values that different
				// partitions hold at the same timestamp.
				valuesByTimestamp.computeIfAbsent(entry.timestamp(), timestamp -> new ArrayList<>())
						.add(entry.value());
			}
		}
		// Every trend point is aggregated with the schema valid at the end commit.
		MetricDirectorySchema schema = getMetricDirectorySchema(end.getTimestamp());
		List<TrendEntry<Object[]>> result = new ArrayList<>();
		valuesByTimestamp.forEach((timestamp, values) -> result.add(new TrendEntry<>(timestamp,
				aggregate(values, schema))));
		return result;
	}
}
