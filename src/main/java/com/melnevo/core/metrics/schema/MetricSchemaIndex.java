package com.melnevo.core.metrics.schema;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The metric schema of a kind of metrics (code, process, test execution, work item metrics; one index per kind under
 * the names of {@link EMetricSchemaType}): the schema entries and the {@link IMetricSource}s computing them, in the same
 * order. The schema includes the hidden metrics; {@link #getPublicSchema(long)} and {@link #getHiddenSchema(long)} split
 * it.
 * <p>
 * Schemas are versioned by time: the project configuration sets the schema valid from the beginning, later changes
 * (e.g. metrics added by external uploads, via {@link #withTimestamp(long)}) record versions valid from a timestamp on.
 * A read at a timestamp returns the latest version recorded at or before it (or the earliest version, for reads before
 * all versions).
 */
@Index(name = "(dynamic)", options = EStorageOption.NO_ROLLBACK, valueClasses = { MetricDirectorySchema.class, ArrayList.class, IMetricSource.class })
public class MetricSchemaIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name of the schema of the code metrics. */
	public static final String INDEX_NAME = "metric-schema";

	/** Prefix of the keys of the schema versions. */
	private static final String SCHEMA_PREFIX = "schema#";

	/** Prefix of the keys of the metric source versions. */
	private static final String SOURCES_PREFIX = "sources#";

	/** The name of the lock for read-modify-write of the schema. */
	private static final String LOCK_NAME = "metric-schema";

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns a view of the index fixed to the given timestamp. */
	public ITimestampedMetricSchemaIndex withTimestamp(long timestamp) {
		return new TimestampedView(timestamp);
	}

	/**
	 * Replaces all versions of the schema by the given full schema (public and hidden metrics), valid from the
	 * beginning (used when the project's configuration defines the schema).
	 */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		store.removeByPrefix(SCHEMA_PREFIX);
		setSchema(schema, 0);
	}

	/** Records the full schema (public and hidden metrics) as valid from the given timestamp on. */
	public void setSchema(MetricDirectorySchema schema, long timestamp) throws StorageException {
		store.putWithString(SCHEMA_PREFIX + formatTimestamp(timestamp), StorageUtils.serializeCompactObject(schema));
	}

	/** Replaces all versions of the metric sources by the given ones (in schema order), valid from the beginning. */
	public void setMetricSources(List<IMetricSource> metricSources) throws StorageException {
		store.removeByPrefix(SOURCES_PREFIX);
		setMetricSources(metricSources, 0);
	}

	/** Records the metric sources (in schema order) as valid from the given timestamp on. */
	public void setMetricSources(List<IMetricSource> metricSources, long timestamp) throws StorageException {
		store.putWithString(SOURCES_PREFIX + formatTimestamp(timestamp),
				StorageUtils.serializeCompactObject(new ArrayList<>(metricSources)));
	}

	/** Returns the full schema valid at the timestamp, or null if none was stored. */
	public @Nullable MetricDirectorySchema getSchema(long timestamp) throws StorageException {
		return readVersion(SCHEMA_PREFIX, timestamp);
	}

	/** Returns the latest full schema, or null if none was stored. */
	public @Nullable MetricDirectorySchema getSchema() throws StorageException {
		return getSchema(Long.MAX_VALUE);
	}

	/** Returns the schema of the public metrics valid at the timestamp (empty if none was stored). */
	public MetricDirectorySchema getPublicSchema(long timestamp) throws StorageException {
		return filterSchema(getSchema(timestamp), false);
	}

	/** Returns the latest schema of the public metrics (empty if none was stored). */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getPublicSchema(Long.MAX_VALUE);
	}

	/** Returns the schema of the hidden metrics valid at the timestamp (empty if none was stored). */
	public MetricDirectorySchema getHiddenSchema(long timestamp) throws StorageException {
		return filterSchema(getSchema(timestamp), true);
	}

	/** Returns the latest schema of the hidden metrics (empty if none was stored). */
	public MetricDirectorySchema getHiddenSchema() throws StorageException {
		return getHiddenSchema(Long.MAX_VALUE);
	}

	/** Returns the metric sources valid at the timestamp (empty if none were stored). */
	public List<IMetricSource> getMetricSources(long timestamp) throws StorageException {
		List<IMetricSource> sources = readVersion(SOURCES_PREFIX, timestamp);
		if (sources == null) {
			return List.of();
		}
		return sources;
	}

	/** Returns the metrics index partitions that the metric sources valid at the timestamp read, each once. */
	public List<String> getMetricPartitions(long timestamp) throws StorageException {
		return getMetricSources(timestamp).stream().filter(IndexMetricSource.class::isInstance)
				.map(source -> ((IndexMetricSource) source).getMetricPartition()).distinct().toList();
	}

	/** Returns the latest metric sources (empty if none were stored). */
	public List<IMetricSource> getMetricSources() throws StorageException {
		return getMetricSources(Long.MAX_VALUE);
	}

	/** Returns the entries of the schema that are hidden ({@code true}) or public ({@code false}). */
	public static MetricDirectorySchema filterSchema(@Nullable MetricDirectorySchema schema, boolean hidden) {
		MetricDirectorySchema filtered = new MetricDirectorySchema();
		if (schema == null) {
			return filtered;
		}
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (entry.isHidden() == hidden) {
				filtered.addEntry(entry);
			}
		}
		return filtered;
	}

	/** Reads the latest version stored at or before the timestamp, else the earliest version. */
	private <T extends Serializable> @Nullable T readVersion(String prefix, long timestamp) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(prefix);
		String bestKey = null;
		byte[] bestValue = null;
		String earliestKey = null;
		byte[] earliestValue = null;
		String maxKey = prefix + formatTimestamp(timestamp);
		for (int i = 0; i < entries.size(); i++) {
			String key = StringUtils.bytesToString(entries.getFirst(i));
			if (key.compareTo(maxKey) <= 0 && (bestKey == null || key.compareTo(bestKey) > 0)) {
				bestKey = key;
				bestValue = entries.getSecond(i);
			}
			if (earliestKey == null || key.compareTo(earliestKey) < 0) {
				earliestKey = key;
				earliestValue = entries.getSecond(i);
			}
		}
		byte[] value = bestValue != null ? bestValue : earliestValue;
		if (value == null) {
			return null;
		}
		return StorageUtils.deserializeCompactObject(value);
	}

	private static String formatTimestamp(long timestamp) {
		return String.format(Locale.ROOT, "%019d", Math.max(0, timestamp));
	}

	/** The kinds of metric schemas with the names of their indexes. */
	public enum EMetricSchemaType {

		/** Metrics of code (including architectures and code scopes). */
		CODE("metric-schema", UniformPath.EType.CODE.name(), UniformPath.EType.ARCHITECTURE.name(), "CODE_SCOPES"),

		/** Metrics of process artifacts (non-code). */
		PROCESS("process-metric-schema", UniformPath.EType.NON_CODE.name()),

		/** Metrics of tests and test executions. */
		TEST_EXECUTION("test-execution-metric-schema", UniformPath.EType.TEST_IMPLEMENTATION.name(),
				UniformPath.EType.TEST_EXECUTION.name()),

		/** Metrics of work items (issues and specification items). */
		WORK_ITEM("work-item-metrics-schema", UniformPath.EType.SPEC_ITEM.name(),
				UniformPath.EType.ISSUE_ITEM.name());

		/** The name of the schema index. */
		private final String indexName;

		/** The names of the uniform path types whose metrics are described by the schema. */
		private final List<String> uniformPathTypeNames;

		EMetricSchemaType(String indexName, String... uniformPathTypeNames) {
			this.indexName = indexName;
			this.uniformPathTypeNames = List.of(uniformPathTypeNames);
		}

		/** Returns the name of the schema index. */
		public String getIndexName() {
			return indexName;
		}

		/** Returns the schema type of the uniform path type, or null if it has no schema. */
		public static @Nullable EMetricSchemaType forUniformPathType(UniformPath.EType type) {
			for (EMetricSchemaType schemaType : values()) {
				if (schemaType.uniformPathTypeNames.contains(type.name())) {
					return schemaType;
				}
			}
			return null;
		}
	}

	/** The view at a timestamp. */
	private final class TimestampedView implements ITimestampedMetricSchemaIndex {

		private final long timestamp;

		private TimestampedView(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public @Nullable MetricDirectorySchema getSchema(boolean onlyPublic) throws StorageException {
			MetricDirectorySchema schema = MetricSchemaIndex.this.getSchema(timestamp);
			if (schema == null || !onlyPublic) {
				return schema;
			}
			return filterSchema(schema, false);
		}

		@Override
		public MetricDirectorySchema getPublicSchema() throws StorageException {
			return MetricSchemaIndex.this.getPublicSchema(timestamp);
		}

		@Override
		public MetricDirectorySchema getHiddenSchema() throws StorageException {
			return MetricSchemaIndex.this.getHiddenSchema(timestamp);
		}

		@Override
		public @Nullable List<IMetricSource> getMetricSources() throws StorageException {
			return readVersion(SOURCES_PREFIX, timestamp);
		}

		@Override
		public void setSchema(MetricDirectorySchema schema) throws StorageException {
			MetricSchemaIndex.this.setSchema(schema, timestamp);
		}

		@Override
		public void setMetricSources(List<IMetricSource> metricSources) throws StorageException {
			MetricSchemaIndex.this.setMetricSources(metricSources, timestamp);
		}

		@Override
		public <E extends Exception> void runLocked(RunnableWithException<E> action) throws E {
			MetricSchemaIndex.this.runLocked(LOCK_NAME, action);
		}
	}
}
