/*
 * Turns the delta of the metadata index into metric updates: the metric entries of every deleted
 * or changed file are removed, then each changed file with ABAP metadata gets one value per metric
 * partition. Values are gathered in one pair list per partition, matched to METRIC_PARTITIONS by
 * position, so getMetricValues must add its values in that same order.
 */
package com.melnevo.index.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.configuration.FileMetadataConfiguration;
import com.melnevo.index.metadata.abap.AbapFileMetadata;

/**
 * Stores the ABAP file metadata of changed files as the metrics that {@link FileMetadataConfiguration} registers:
 * dates as timestamps, the other fields as counter sets holding the value once.
 */
public class MetaDataMetricSynchronizer extends ChangeProcessorAnalysisStep {

	/** The metric partitions, in the order of {@link #getMetricValues(AbapFileMetadata)}. */
	private static final List<String> METRIC_PARTITIONS = List.of("creationDate", "lastUpdateDateTime",
			"originatingSystem", "programType", "languageVersion", "authorizationGroup");

	/**
	 * Keys of the metadata index start with the file's abbreviated path, so unabbreviateKeys turns
	 * them into file paths.
	 */
	@DeltaSource(TokenElementMetadataIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex metadataIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = MetricsIndex.INDEX_NAME)
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws StorageException {
		// A file with several changed metadata types still appears only once here.
		List<String> changedFiles = metadataIndex.unabbreviateKeys(delta.getAddedOrChangedKeys());
		// Old values are dropped first, so fields that became unknown leave no stale metric.
		List<String> outdatedFiles = metadataIndex.unabbreviateKeys(delta.getDeletedKeys());
		outdatedFiles.addAll(changedFiles);
		// With an empty delta the removal is skipped, but setMetricValues below still runs with
		// empty lists.
		if (!outdatedFiles.isEmpty()) {
			metricsIndex.removeEntries(outdatedFiles, METRIC_PARTITIONS);
		}

		// values.get(i) collects the file-value pairs for METRIC_PARTITIONS.get(i).
		List<PairList<String, Serializable>> values = new ArrayList<>();
		for (int i = 0; i < METRIC_PARTITIONS.size(); i++) {
			values.add(new PairList<>());
		}
		for (String file : changedFiles) {
			AbapFileMetadata metadata = metadataIndex.getMetadataOfTypeForFile(file, AbapFileMetadata.class)
					.orElse(null);
			// A file whose changed metadata is of another type gets no new metrics; its old ones
			// were already removed above.
			if (metadata == null) {
				continue;
			}
			List<@Nullable Serializable> fileValues = getMetricValues(metadata);
			for (int i = 0; i < fileValues.size(); i++) {
				Serializable value = fileValues.get(i);
				// An unknown value leaves the file out of that partition only, e.g. a blank
				// authorization group.
				if (value != null) {
					values.get(i).add(file, value);
				}
			}
		}
		metricsIndex.setMetricValues(values, METRIC_PARTITIONS);
	}

	/** Returns the values of the metrics of {@link #METRIC_PARTITIONS}; {@code null} where the value is unknown. */
	private static List<@Nullable Serializable> getMetricValues(AbapFileMetadata metadata) {
		List<@Nullable Serializable> values = new ArrayList<>();
		values.add(asTimestamp(metadata.getCreationDate()));
		values.add(asTimestamp(metadata.getLastUpdateDateTime()));
		values.add(asCounterSet(metadata.getOriginatingSystem()));
		// Enum values are stored by readable name, e.g. CLASS_POOL as "Class Pool".
		values.add(metadata.getProgramType() == null ? null : asCounterSet(metadata.getProgramType().getReadableName()));
		values.add(metadata.getLanguageVersion() == null ? null
				: asCounterSet(metadata.getLanguageVersion().getReadableName()));
		values.add(asCounterSet(metadata.getAuthorizationGroup()));
		return values;
	}

	private static @Nullable Long asTimestamp(long value) {
		// AbapFileMetadata uses 0 for an unknown date, so no timestamp is written for it.
		if (value == 0) {
			return null;
		}
		return value;
	}

	private static @Nullable CounterSet<String> asCounterSet(@Nullable String value) {
		// Blank counts as unknown; " ABC " is stored stripped as "ABC" with count 1.
		if (value == null || value.isBlank()) {
			return null;
		}
		CounterSet<String> counterSet = new CounterSet<>();
		counterSet.inc(value.strip());
		return counterSet;
	}
}
