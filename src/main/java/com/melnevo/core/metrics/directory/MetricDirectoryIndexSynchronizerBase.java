package com.melnevo.core.metrics.directory;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps a metric directory (the metric values per file and directory, aggregated up to the root) in sync with the
 * values that analyses store in a {@link MetricsIndex}: for every file whose values changed, the file's values are read
 * (metrics computed in the index) or derived (other metrics), and the entries of the file's directories are
 * re-aggregated from their children. The public metrics go to the {@link MetricDirectoryIndex}, the hidden ones to the
 * {@link HiddenMetricDirectoryIndex} (if {@value #USE_HIDDEN_METRICS_INDEX_PARAMETER} is set); the values of the
 * changed and removed entries are recorded in the {@link MetricTrendIndex} at the analysed commit.
 * <p>
 * The schema, directory and trend indexes are resolved from the placeholders {@value #METRIC_SCHEMA_PLACEHOLDER},
 * {@value #METRIC_DIRECTORY_PLACEHOLDER} and {@value #METRIC_TREND_PLACEHOLDER}; subclasses provide the metrics index
 * and its delta.
 */
public abstract class MetricDirectoryIndexSynchronizerBase extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter: whether hidden metrics are kept in the {@link HiddenMetricDirectoryIndex}. */
	public static final String USE_HIDDEN_METRICS_INDEX_PARAMETER = "use-hidden-metrics-index";

	/** Placeholder of the metric schema index. */
	public static final String METRIC_SCHEMA_PLACEHOLDER = "metric-schema-placeholder";

	/** Placeholder of the metric directory index. */
	public static final String METRIC_DIRECTORY_PLACEHOLDER = "metric-directory-placeholder";

	/** Placeholder of the metric trend index. */
	public static final String METRIC_TREND_PLACEHOLDER = "metric-trend-placeholder";

	/** The uniform path of the root directory. */
	private static final String ROOT = "";

	/**
	 * The roots of the artificial views (code scopes, architectures) below the root directory; they repeat the files,
	 * so the root's values are not aggregated from them.
	 */
	private static final Set<String> ARTIFICIAL_ROOTS = Set.of(CodeScopesMetricsUtils.CODE_SCOPES_ROOT_PATH,
			ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES, "-architecture-files-");

	/** Whether hidden metrics are kept in the hidden metric directory. */
	@StepParameter(value = USE_HIDDEN_METRICS_INDEX_PARAMETER, optional = true)
	private boolean useHiddenMetricsIndex = true;

	/** The schema of the metrics. */
	@IndexAccess.Dynamic(value = EIndexAccessMode.READ_ONLY, placeholder = METRIC_SCHEMA_PLACEHOLDER)
	private MetricSchemaIndex metricSchemaIndex;

	/** The directory of the public metrics. */
	@IndexAccess.Dynamic(value = EIndexAccessMode.READ_WRITE, placeholder = METRIC_DIRECTORY_PLACEHOLDER)
	private MetricDirectoryIndex metricDirectoryIndex;

	/** The trend of the public metrics. */
	@IndexAccess.Dynamic(value = EIndexAccessMode.READ_WRITE, placeholder = METRIC_TREND_PLACEHOLDER)
	private MetricTrendIndex metricTrendIndex;

	/** The directory of the hidden metrics (only used with {@link #useHiddenMetricsIndex}). */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** Returns the index with the metric values computed by the analyses. */
	protected abstract MetricsIndex getMetricsIndex();

	/** Returns the changes of the metrics index in the analysed change. */
	protected abstract KeyDelta getMetricsDelta();

	/**
	 * Returns the code scopes (with number of files) of each of the files; files without code scope information are
	 * in the default code scope. Subclasses for code metrics may override this.
	 */
	protected Map<String, CounterSet<String>> getCodeScopes(Set<String> uniformPaths) throws StorageException {
		Map<String, CounterSet<String>> codeScopes = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			CounterSet<String> counterSet = new CounterSet<>();
			counterSet.inc(org.solmerio.engine.index.shared.CodeScopeName.DEFAULT.name());
			codeScopes.put(uniformPath, counterSet);
		}
		return codeScopes;
	}

	@Override
	public void execute() throws StorageException {
		KeyDelta delta = getMetricsDelta();
		if (delta == null || delta.isEmpty()) {
			return;
		}
		CommitDescriptor commit = getSchedulingCommit();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(commit.getTimestamp());
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources(commit.getTimestamp());
		if (schema == null || schema.size() == 0) {
			return;
		}
		if (sources.size() != schema.size()) {
			LOGGER.error("Metric schema and metric sources of {} differ in size ({} vs. {}); skipping the update "
					+ "of the metric directory.", metricDirectoryIndex.getName(), schema.size(), sources.size());
			return;
		}

		List<byte[]> changedKeys = new ArrayList<>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			changedKeys.add(key.getBytes());
		}
		for (StorageKey key : delta.getDeletedKeys()) {
			changedKeys.add(key.getBytes());
		}
		Set<String> paths = getMetricsIndex().rawIndexKeysToUniformPaths(changedKeys);
		paths.remove(null);
		Set<String> files = new TreeSet<>(paths);
		if (files.isEmpty()) {
			return;
		}

		new Update(schema, sources, commit).run(files);
	}

	/**
	 * Creates an entry for the uniform path with the default value of every metric of the schema (the default of the
	 * value type, for metrics that are aggregated; null otherwise).
	 */
	public static MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(String uniformPath,
			MetricDirectorySchema schema) {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, schema);
		for (int i = 0; i < schema.size(); i++) {
			entry.setValue(i, defaultValue(schema.getEntry(i)));
		}
		return entry;
	}

	private static @Nullable Object defaultValue(MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getAggregation() == MetricDirectorySchemaEntry.EAggregation.NONE) {
			return null;
		}
		return schemaEntry.getValueType().getDefaultValue();
	}

	/** One update of the directory for a set of changed files. */
	private final class Update {

		private final MetricDirectorySchema schema;
		private final List<IMetricSource> sources;
		private final CommitDescriptor commit;

		/** Positions of the public metrics in the full schema. */
		private final List<Integer> publicPositions = new ArrayList<>();

		/** Positions of the hidden metrics in the full schema. */
		private final List<Integer> hiddenPositions = new ArrayList<>();

		/** The full values of the changed entries (files and directories); null values mark removed entries. */
		private final Map<String, Object @Nullable []> newValues = new HashMap<>();

		/** The stored entries of the touched directories (public and hidden), loaded lazily. */
		private final Map<String, MetricDirectoryEntry> publicDirectories = new HashMap<>();
		private final Map<String, MetricDirectoryEntry> hiddenDirectories = new HashMap<>();

		private Update(MetricDirectorySchema schema, List<IMetricSource> sources, CommitDescriptor commit) {
			this.schema = schema;
			this.sources = sources;
			this.commit = commit;
			for (int i = 0; i < schema.size(); i++) {
				if (schema.getEntry(i).isHidden()) {
					hiddenPositions.add(i);
				} else {
					publicPositions.add(i);
				}
			}
		}

		private void run(Set<String> files) throws StorageException {
			computeFileValues(files);

			// directories, deepest first, so that each directory sees the new values of its child directories
			Set<String> directories = new HashSet<>();
			for (String file : files) {
				String path = file;
				while (!path.equals(ROOT)) {
					path = UniformPathUtils.getParentPath(path);
					if (!directories.add(path)) {
						break;
					}
				}
			}
			List<String> sortedDirectories = new ArrayList<>(directories);
			sortedDirectories.sort(Comparator.comparingInt(MetricDirectoryIndexSynchronizerBase::depth).reversed()
					.thenComparing(Comparator.naturalOrder()));
			loadDirectories(sortedDirectories);
			for (String directory : sortedDirectories) {
				updateDirectory(directory);
			}
			write(files, sortedDirectories);
		}

		/** Reads or derives the full values of every changed file (null for files without any metric value). */
		private void computeFileValues(Set<String> files) throws StorageException {
			List<String> fileList = new ArrayList<>(files);
			List<String> partitions = new ArrayList<>();
			List<Integer> partitionPositions = new ArrayList<>();
			for (int i = 0; i < sources.size(); i++) {
				if (sources.get(i) instanceof IndexMetricSource indexSource) {
					partitions.add(indexSource.getMetricPartition());
					partitionPositions.add(i);
				}
			}
			List<Object> indexValues = getMetricsIndex()
					.getMetricValues(MetricsIndex.buildPartitionAndPathList(partitions, fileList));
			Map<String, CounterSet<String>> codeScopes = getCodeScopes(files);

			for (int f = 0; f < fileList.size(); f++) {
				String file = fileList.get(f);
				Object[] values = new Object[schema.size()];
				boolean hasIndexValue = false;
				for (int p = 0; p < partitions.size(); p++) {
					Object value = indexValues.get(p * fileList.size() + f);
					if (value != null) {
						hasIndexValue = true;
					}
					values[partitionPositions.get(p)] = value;
				}
				if (!hasIndexValue) {
					newValues.put(file, null);
					continue;
				}
				for (int i = 0; i < schema.size(); i++) {
					IMetricSource source = sources.get(i);
					if (!source.isDerived() && values[i] == null) {
						values[i] = defaultValue(schema.getEntry(i));
					}
				}
				CounterSet<String> fileCodeScopes = codeScopes.getOrDefault(file, new CounterSet<>());
				for (int i = 0; i < schema.size(); i++) {
					IMetricSource source = sources.get(i);
					if (source.isDerived()) {
						source.generateValue(values, false, schema.getEntry(i), fileCodeScopes);
					}
				}
				newValues.put(file, values);
			}
		}

		private void loadDirectories(List<String> directories) throws StorageException {
			List<@Nullable MetricDirectoryEntry> publicEntries = metricDirectoryIndex
					.getMetricDirectoryEntries(directories);
			List<@Nullable MetricDirectoryEntry> hiddenEntries = null;
			if (useHiddenMetricsIndex && !hiddenPositions.isEmpty()) {
				hiddenEntries = hiddenMetricDirectoryIndex.getMetricDirectoryEntries(directories);
			}
			for (int i = 0; i < directories.size(); i++) {
				String directory = directories.get(i);
				MetricDirectoryEntry publicEntry = publicEntries.get(i);
				publicDirectories.put(directory, publicEntry != null ? publicEntry
						: new MetricDirectoryEntry(directory, publicPositions.size()));
				MetricDirectoryEntry hiddenEntry = hiddenEntries == null ? null : hiddenEntries.get(i);
				hiddenDirectories.put(directory, hiddenEntry != null ? hiddenEntry
						: new MetricDirectoryEntry(directory, hiddenPositions.size()));
			}
		}

		/** Updates the children of the directory with the changed entries below it and re-aggregates it. */
		private void updateDirectory(String directory) {
			MetricDirectoryEntry publicEntry = publicDirectories.get(directory);
			MetricDirectoryEntry hiddenEntry = hiddenDirectories.get(directory);
			for (Map.Entry<String, Object @Nullable []> changed : newValues.entrySet()) {
				String child = changed.getKey();
				if (child.equals(directory) || !UniformPathUtils.getParentPath(child).equals(directory)) {
					continue;
				}
				Object[] values = changed.getValue();
				if (values == null) {
					publicEntry.removeChild(child);
					hiddenEntry.removeChild(child);
				} else {
					publicEntry.setChildMetrics(child, project(values, publicPositions));
					hiddenEntry.setChildMetrics(child, project(values, hiddenPositions));
				}
			}

			if (publicEntry.getChildMetricsMap().isEmpty() && !directory.equals(ROOT)) {
				newValues.put(directory, null);
				return;
			}

			List<Object[]> children = new ArrayList<>();
			Set<String> childPaths = new LinkedHashSet<>(publicEntry.getChildMetricsMap().keySet());
			for (String child : childPaths) {
				if (directory.equals(ROOT) && ARTIFICIAL_ROOTS.contains(child)) {
					continue;
				}
				Object[] full = new Object[schema.size()];
				merge(full, publicEntry.getChildMetricsMap().get(child), publicPositions);
				merge(full, hiddenEntry.getChildMetricsMap().get(child), hiddenPositions);
				children.add(full);
			}

			Object[] values = new Object[schema.size()];
			for (int i = 0; i < schema.size(); i++) {
				List<Object> childValues = new ArrayList<>();
				for (Object[] child : children) {
					if (i < child.length && child[i] != null) {
						childValues.add(child[i]);
					}
				}
				values[i] = sources.get(i).aggregate(childValues, schema.getEntry(i));
			}
			CounterSet<String> noCodeScopes = new CounterSet<>();
			for (int i = 0; i < schema.size(); i++) {
				IMetricSource source = sources.get(i);
				if (source.isDerived()) {
					source.generateValue(values, true, schema.getEntry(i), noCodeScopes);
				}
			}
			newValues.put(directory, values);
		}

		private void write(Set<String> files, List<String> directories) throws StorageException {
			PairList<String, MetricDirectoryEntry> publicEntries = new PairList<>();
			PairList<String, MetricDirectoryEntry> hiddenEntries = new PairList<>();
			PairList<String, Object[]> trendValues = new PairList<>();
			List<String> removed = new ArrayList<>();
			// a removed entry is recorded in the trend with the values of a missing entry (as read at a later commit)
			Object[] removedValues = project(createMetricDirectoryEntryWithDefaultValue(ROOT, schema).getValues(),
					publicPositions);

			for (String file : files) {
				Object[] values = newValues.get(file);
				if (values == null) {
					removed.add(file);
					trendValues.add(file, removedValues);
					continue;
				}
				Object[] publicValues = project(values, publicPositions);
				publicEntries.add(file, new MetricDirectoryEntry(file, publicValues));
				hiddenEntries.add(file, new MetricDirectoryEntry(file, project(values, hiddenPositions)));
				trendValues.add(file, publicValues);
			}
			for (String directory : directories) {
				Object[] values = newValues.get(directory);
				if (values == null) {
					removed.add(directory);
					trendValues.add(directory, removedValues);
					continue;
				}
				MetricDirectoryEntry publicEntry = publicDirectories.get(directory);
				Object[] publicValues = project(values, publicPositions);
				publicEntry.setValues(publicValues);
				publicEntries.add(directory, publicEntry);
				MetricDirectoryEntry hiddenEntry = hiddenDirectories.get(directory);
				hiddenEntry.setValues(project(values, hiddenPositions));
				hiddenEntries.add(directory, hiddenEntry);
				trendValues.add(directory, publicValues);
			}

			if (!removed.isEmpty()) {
				metricDirectoryIndex.removeMetricDirectoryEntries(removed);
			}
			metricDirectoryIndex.setMetricDirectoryEntries(publicEntries);
			if (useHiddenMetricsIndex && !hiddenPositions.isEmpty()) {
				if (!removed.isEmpty()) {
					hiddenMetricDirectoryIndex.removeMetricDirectoryEntries(removed);
				}
				hiddenMetricDirectoryIndex.setMetricDirectoryEntries(hiddenEntries);
			}
			metricTrendIndex.setValues(trendValues, commit);
			LOGGER.debug("Updated {} and removed {} metric directory entries of {}", publicEntries.size(),
					removed.size(), StringUtils.isEmpty(metricDirectoryIndex.getName()) ? "the metric directory"
							: metricDirectoryIndex.getName());
		}
	}

	private static int depth(String path) {
		if (path.isEmpty()) {
			return 0;
		}
		return UniformPathUtils.splitPath(path).length;
	}

	/** Returns the values at the positions. */
	private static Object[] project(Object[] values, List<Integer> positions) {
		Object[] result = new Object[positions.size()];
		for (int i = 0; i < positions.size(); i++) {
			result[i] = values[positions.get(i)];
		}
		return result;
	}

	/** Writes the projected values back to their positions. */
	private static void merge(Object[] target, Object @Nullable [] projected, List<Integer> positions) {
		if (projected == null) {
			return;
		}
		for (int i = 0; i < positions.size() && i < projected.length; i++) {
			target[positions.get(i)] = projected[i];
		}
	}
}
