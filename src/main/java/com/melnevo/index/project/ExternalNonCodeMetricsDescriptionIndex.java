/*
 * Stores descriptions of external non-code metrics and makes sure a fixed set of predefined
 * metrics is present. The constructor splits the given store into a "values" partition, handed to
 * the base class for the metric entries, and a metadata partition that holds marker keys. Two
 * seeding passes then run in order through seedOnce, each guarded by its own marker. Within a
 * pass, addMissingMetrics adds only candidates whose id and name are both unused.
 */
package com.melnevo.index.project;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index for external non-code metrics. The index is part of the backup.
 */
@Index(name = ExternalNonCodeMetricsDescriptionIndex.INDEX_NAME, valueClasses = {
		MetricSchemaChangeEntry.class
}, options = {
		EStorageOption.COMPRESSED, EStorageOption.BACKUP
})
public class ExternalNonCodeMetricsDescriptionIndex extends ExternalMetricsDescriptionIndexBase {

	// Name under which the @Index annotation declares this index.
	public static final String INDEX_NAME = "external-non-code-metrics";

	/** The partition containing the metadata including whether the predefined metrics were initialized. */
	@VisibleForTesting
	static final String METADATA_PARTITION = "metadata";

	/** The marker key indicating that the predefined metrics have been initialized. */
	private static final byte[] INITIALIZED_PREDEFINED_METRICS = StringUtils.stringToBytes("initialized_predefined_metrics");

	/** Marker key for the binary size and memory footprint metrics. */
	@VisibleForTesting
	static final byte[] ADDED_BINARY_SIZE_METRICS = StringUtils.stringToBytes("added_binary_size_metrics");

	/** Metric id for the Binary Size metric. */
	@VisibleForTesting
	static final String BINARY_SIZE_METRIC_ID = "size";

	/** Metric id for the Memory Footprint metric. */
	@VisibleForTesting
	static final String MEMORY_FOOTPRINT_METRIC_ID = "memorySize";

	public ExternalNonCodeMetricsDescriptionIndex(IStore store) throws StorageException {
		// Metric entries live in their own partition, kept apart from the marker keys in the
		// metadata partition.
		super(new DelegatingPartitionStore(store, "values"));
		IStore metadataStore = new DelegatingPartitionStore(store, METADATA_PARTITION);
		// The first pass offers all five predefined metrics, so on a fresh store it already adds
		// size and memorySize; the second pass then finds their ids taken and only writes its
		// marker. On a store that has the first marker but not the second, the second pass adds
		// just those two, if their ids and names are free.
		seedOnce(metadataStore, INITIALIZED_PREDEFINED_METRICS, getPredefinedMetrics());
		seedOnce(metadataStore, ADDED_BINARY_SIZE_METRICS, getBinarySizePredefinedMetrics());
	}

	/**
	 * Adds the given {@code metrics} if the {@code marker} is not yet present in the metadata store.
	 */
	private void seedOnce(IStore metadataStore, byte[] marker, List<MetricSchemaChangeEntry> metrics) throws StorageException {
		// A present marker means this pass already finished; its value is an empty array, so only
		// its presence counts.
		if (metadataStore.get(marker) != null) {
			return;
		}
		addMissingMetrics(metrics);
		// The marker is written only after the metrics are stored, so if adding them throws, the
		// pass runs again on the next construction.
		metadataStore.put(marker, new byte[0]);
	}

	/**
	 * Adds the given {@code candidates} whose id and name do not conflict with existing metrics.
	 */
	private void addMissingMetrics(List<MetricSchemaChangeEntry> candidates) throws StorageException {
		// Ids and names of existing metrics are collected so that a clash on either one rejects a
		// candidate; an existing metric with id "cnt" named "Count" blocks the predefined "count"
		// entry because of its name.
		Set<String> usedIds = new HashSet<>();
		Set<String> usedNames = new HashSet<>();
		for (MetricSchemaChangeEntry existing : getAllMetrics()) {
			usedIds.add(existing.getMetricId());
			usedNames.add(existing.getMetricDirectoryEntry().getName());
		}

		List<MetricSchemaChangeEntry> metricsToAdd = new ArrayList<>();
		for (MetricSchemaChangeEntry candidate : candidates) {
			String id = candidate.getMetricId();
			String name = candidate.getMetricDirectoryEntry().getName();
			if (usedIds.contains(id) || usedNames.contains(name)) {
				continue;
			}
			// Accepted candidates are recorded too, so if two candidates in one call share an id
			// or name, only the first is added.
			usedIds.add(id);
			usedNames.add(name);
			metricsToAdd.add(candidate);
		}

		// Skips the write when the list was empty or every candidate was rejected.
		if (!metricsToAdd.isEmpty()) {
			putMetrics(metricsToAdd);
		}
	}

	/**
	 * Returns the predefined metrics.
	 */
	@VisibleForTesting
	public static List<MetricSchemaChangeEntry> getPredefinedMetrics() {
		// All five entries share the second constructor argument "Custom Artifacts Metrics" and
		// SUM aggregation; all but the assessment entry are numeric size metrics.
		MetricSchemaChangeEntry predefinedCountMetric = new MetricSchemaChangeEntry(
				"count",
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry("Count", "Counts the number of process steps.",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.SIZE_METRIC)));

		MetricSchemaChangeEntry predefinedAssessmentMetric = new MetricSchemaChangeEntry(
				"assessment",
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry("Assessment", "An assessment of the success of the process step.",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.ASSESSMENT, EnumSet.noneOf(EMetricProperty.class)));

		MetricSchemaChangeEntry predefinedExecutionTimeMetric = new MetricSchemaChangeEntry(
				"time",
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry(
						"Execution Time",
						"The execution time of the process step.",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(EMetricProperty.SIZE_METRIC)));

		MetricSchemaChangeEntry predefinedBinarySizeMetric = new MetricSchemaChangeEntry(
				BINARY_SIZE_METRIC_ID,
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry(
						"Binary Size",
						"File footprint of a symbol/section in the binary (bytes on disk).",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(EMetricProperty.SIZE_METRIC)));

		MetricSchemaChangeEntry predefinedMemoryFootprintMetric = new MetricSchemaChangeEntry(
				MEMORY_FOOTPRINT_METRIC_ID,
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry(
						"Memory Footprint",
						"Memory footprint of a symbol/section at run time (includes uninitialized .bss/NOBITS data that " +
								"has no file bytes; excludes non-loaded sections such as debug info).",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(EMetricProperty.SIZE_METRIC)));

		// Returns an immutable list in a fixed order, which the binary size subset keeps when
		// filtered from it.
		return List.of(
				predefinedCountMetric,
				predefinedAssessmentMetric,
				predefinedExecutionTimeMetric,
				predefinedBinarySizeMetric,
				predefinedMemoryFootprintMetric);
	}

	/** Returns the predefined binary size and memory footprint metrics. */
	private static List<MetricSchemaChangeEntry> getBinarySizePredefinedMetrics() {
		// Selected by id from the full list, so these definitions stay identical to the ones the
		// first pass seeds.
		Set<String> binarySizeMetricIds = Set.of(BINARY_SIZE_METRIC_ID, MEMORY_FOOTPRINT_METRIC_ID);
		return getPredefinedMetrics().stream()
				.filter(metric -> binarySizeMetricIds.contains(metric.getMetricId()))
				.toList();
	}

}
