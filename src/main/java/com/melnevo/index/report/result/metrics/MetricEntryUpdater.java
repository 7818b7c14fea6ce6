/*
 * Adds new index-backed metrics to a project. Under the schema index's lock, updateMetricEntries
 * builds one updater from the stored sources and schema entries, then feeds it each change entry.
 * For a new metric, update appends a source and a schema entry and writes the entry's default
 * value for every tracked path. close then writes both lists back once, still inside the lock.
 */
package com.melnevo.index.report.result.metrics;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.ITimestampedMetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * For every metric schema change entry whose metric is not yet present, this class adds the metric to the
 * {@link MetricDirectorySchema} and stores its default value for all tracked files.
 */
public class MetricEntryUpdater implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();
	private final MetricsIndex metricsIndex;
	private final ITimestampedMetricSchemaIndex metricSchemaIndex;
	private final List<IMetricSource> metricSources;
	private final List<MetricDirectorySchemaEntry> schemaEntries;
	private final UnmodifiableList<String> allFiles;

	private MetricEntryUpdater(MetricsIndex metricsIndex, ITimestampedMetricSchemaIndex metricSchemaIndex,
			List<IMetricSource> oldMetricSources, List<MetricDirectorySchemaEntry> oldSchemaEntries,
			UnmodifiableList<String> allFiles) {
		this.metricsIndex = metricsIndex;
		this.metricSchemaIndex = metricSchemaIndex;
		this.allFiles = allFiles;
		// Copies are needed because update appends to both lists, and the empty-list fallbacks for
		// missing data are unmodifiable.
		metricSources = asMutableList(oldMetricSources);
		schemaEntries = asMutableList(oldSchemaEntries);
	}

	/** Updates the metric entries for all tracked files of the given {@link ITimestampedMetricSchemaIndex}. */
	public static void updateMetricEntries(Collection<MetricSchemaChangeEntry> metricSchemaChangeEntries,
			MetricsIndex metricsIndex, ITimestampedMetricSchemaIndex metricSchemaIndex,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		// An empty collection returns before the paths are read or the lock is taken, so nothing
		// is rewritten.
		if (metricSchemaChangeEntries.isEmpty()) {
			return;
		}

		UnmodifiableList<String> allFiles = UnmodifiableList.of(basicTokenElementIndex.getAllUniformPaths());
		metricSchemaIndex.runLocked(() -> {
			// close also runs if an update throws, so entries appended before the failure are
			// still stored.
			try (MetricEntryUpdater metricEntryUpdater = new MetricEntryUpdater(metricsIndex, metricSchemaIndex,
					getMetricSources(metricSchemaIndex), getMetricDirectorySchemaEntries(metricSchemaIndex),
					allFiles)) {
				for (MetricSchemaChangeEntry entry : metricSchemaChangeEntries) {
					metricEntryUpdater.update(entry);
				}
			}
		});
	}

	private void update(MetricSchemaChangeEntry entry) throws StorageException {
		// Only IndexMetricSource partitions are compared with the metric id. A repeated id within
		// one call matches the source added moments earlier, so it is skipped with a warning.
		if (metricSources.stream().anyMatch(source -> source instanceof IndexMetricSource indexMetricSource
				&& indexMetricSource.getMetricPartition().equals(entry.getMetricId()))) {
			LOGGER.warn("The metric {} is already present in the project. Skipping.", entry.getMetricId());
			return;
		}

		IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
		metricSources.add(newMetricSource);
		schemaEntries.add(entry.getMetricDirectoryEntry());

		PairList<String, Serializable> newValues = new PairList<>();
		// Every file gets the same default value; for example, 3 tracked files give 3 pairs
		// written in one call to the new partition.
		Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
		for (String file : allFiles) {
			newValues.add(file, defaultValue);
		}
		metricsIndex.setMetricValues(newValues, newMetricSource.getMetricPartition());
	}

	@Override
	public void close() throws StorageException {
		// Replaces the stored schema and sources with the old plus appended lists, even when every
		// entry was skipped.
		metricSchemaIndex.setSchema(new MetricDirectorySchema(schemaEntries));
		metricSchemaIndex.setMetricSources(metricSources);
	}

	private static List<IMetricSource> getMetricSources(ITimestampedMetricSchemaIndex metricSchemaIndex)
			throws StorageException {
		return Objects.requireNonNullElseGet(metricSchemaIndex.getMetricSources(), Collections::emptyList);
	}

	private static List<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntries(
			ITimestampedMetricSchemaIndex metricSchemaIndex) throws StorageException {
		return Optional.ofNullable(metricSchemaIndex.getSchema(false))
				.map(MetricDirectorySchema::getAllEntries)
				.orElseGet(CollectionUtils::emptyList);
	}

	private static <T> ArrayList<T> asMutableList(List<T> list) {
		return new ArrayList<>(list);
	}
}
