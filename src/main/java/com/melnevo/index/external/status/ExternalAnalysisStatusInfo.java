package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Status of external analysis results for one commit. Per-partition upload metadata is kept in
 * partitionMetadata, alongside the partition names in partitions.
 */
public final class ExternalAnalysisStatusInfo {

	/** Upload timestamp used when no completed upload has been recorded. */
	public static final long NO_UPLOAD_TIMESTAMP = 0L;

	@JsonProperty
	private CommitDescriptor commit;

	@JsonProperty
	private final boolean isUpload;

	@JsonProperty
	private long uploadTimestamp;

	@JsonProperty
	private String message = "No message";

	@JsonProperty
	private final Set<String> partitions = new HashSet<>();

	/**
	 * Server-internal metadata recorded per partition on upload so that reuploading alters only the respective
	 * partition's metadata. For consistency, setters must record the information in both {@link #partitions} and this
	 * map.
	 * <p>
	 * Legacy status files that predate this field are backfilled with the status-wide upload metadata, see
	 * {@link #backfillLegacyPartitionMetadata()}.
	 */
	@JsonProperty
	@Schema(hidden = true)
	private final Map<String, PartitionUploadMetadata> partitionMetadata = new LinkedHashMap<>();

	@JsonProperty
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	@JsonProperty
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	@JsonProperty
	private final List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = new ArrayList<>();

	@JsonProperty
	private final boolean storedExternally;

	@JsonCreator
	public ExternalAnalysisStatusInfo(
			@JsonProperty CommitDescriptor commit,
			@JsonProperty boolean isUpload,
			@JsonProperty long uploadTimestamp,
			@JsonProperty boolean storedExternally
	) {
		// Only these four fields come through the constructor; message, partitions and the
		// collections are filled by setters, by copy or by the deserializer afterwards.
		this.commit = commit;
		this.isUpload = isUpload;
		this.uploadTimestamp = uploadTimestamp;
		this.storedExternally = storedExternally;
	}

	/**
	 * Adds the processing step to the list of processing steps.
	 */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
	}

	/**
	 * Adds the given partition to the list of partitions.
	 */
	public void addPartition(String partition) {
		// Rejects null here; addPartitions and markPartitionAsUpload do not check their input.
		Preconditions.checkNotNull(partition);
		partitions.add(partition);
	}

	/**
	 * Adds the given partitions to the list of partitions.
	 */
	public void addPartitions(Collection<@NonNull String> partitionsToAdd) {
		partitions.addAll(partitionsToAdd);
	}

	/**
	 * Deletes the mentioned partition from the list of {@link #getPartitions() partitions}.
	 */
	public void removePartition(String partition) {
		// Removes the name and its metadata together, so no metadata entry is left for a partition
		// that is no longer listed.
		partitions.remove(partition);
		partitionMetadata.remove(partition);
	}

	/**
	 * Records a (re-)upload of the given partition from this commit and updates the status-wide upload metadata
	 * accordingly.
	 */
	public void putPartitionMetadata(String partition, long uploadTimestamp, String message) {
		// Must run before the new entry is put: once the map is non-empty, backfilling no longer
		// fires, and older partitions would then fall back to the status-wide values that this
		// call is about to overwrite.
		backfillLegacyPartitionMetadata();
		partitions.add(Preconditions.checkNotNull(partition));
		partitionMetadata.put(partition,
				new PartitionUploadMetadata(uploadTimestamp, Preconditions.checkNotNull(message)));
		// The status-wide values always follow the latest partition upload, so they serve as the
		// fallback for partitions without their own entry.
		this.uploadTimestamp = uploadTimestamp;
		this.message = message;
	}

	/**
	 * Marks the given partition as part of this commit's latest upload without reporting any upload metadata. An
	 * already tracked partition keeps its existing metadata; otherwise it gets the status-wide metadata.
	 */
	public void markPartitionAsUpload(String partition) {
		backfillLegacyPartitionMetadata();
		partitions.add(partition);
		// putIfAbsent keeps an earlier upload's timestamp for a partition that is already tracked.
		// For example, with existing metadata (100, "a") and status-wide (200, "b"), the partition
		// keeps 100.
		partitionMetadata.putIfAbsent(partition, new PartitionUploadMetadata(uploadTimestamp, message));
	}

	/**
	 * Backfills legacy status files that predate per-partition metadata: If this is an upload without any recorded
	 * partition metadata, every known partition gets the status-wide metadata.
	 */
	private void backfillLegacyPartitionMetadata() {
		// Runs only for uploads whose map is still empty. Once any entry exists, this is never
		// repeated, so each partition's backfilled entry is captured just once.
		if (!isUpload || !partitionMetadata.isEmpty()) {
			return;
		}
		// A single shared instance is enough, since the record is immutable.
		PartitionUploadMetadata legacyMetadata = new PartitionUploadMetadata(uploadTimestamp, message);
		for (String existingPartition : partitions) {
			partitionMetadata.put(existingPartition, legacyMetadata);
		}
	}

	/**
	 * Indicates whether upload metadata has been recorded for the given partition.
	 */
	public boolean isUploadInPartition(String partition) {
		// Unlike getPartitionMetadata, this has no fallback. A partition listed in partitions
		// without an entry reports false.
		return partitionMetadata.containsKey(partition);
	}

	/**
	 * Adds the type to the list of types.
	 */
	public void addType(EExternalAnalysisResultType type) {
		types.add(type);
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Sets the {@link #commit}.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	public boolean isStoredExternally() {
		return storedExternally;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public long getUploadTimestamp() {
		return uploadTimestamp;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	/**
	 * Returns the metadata of the most recent upload that wrote the given partition. For partitions without recorded
	 * metadata (including legacy status files, which are backfilled on upload), this falls back to the status-wide
	 * metadata, which reflects the most recent upload as a whole.
	 */
	public PartitionUploadMetadata getPartitionMetadata(String partition) {
		PartitionUploadMetadata metadata = partitionMetadata.get(partition);
		if (metadata != null) {
			return metadata;
		}
		// This is a fresh value built from the current status-wide fields. It is never stored, so
		// later uploads can change what is returned.
		return new PartitionUploadMetadata(uploadTimestamp, message);
	}

	/** Returns all recorded per-partition metadata without any legacy backfilling. */
	Map<String, PartitionUploadMetadata> getRecordedPartitionMetadata() {
		// The serializer persists this map as is. Writing the backfilled view instead would make
		// every partition look explicitly recorded after a reload.
		return Collections.unmodifiableMap(partitionMetadata);
	}

	/** Restores per-partition metadata read back from the storage. */
	void restorePartitionMetadata(Map<String, PartitionUploadMetadata> metadata) {
		partitionMetadata.putAll(metadata);
	}

	/**
	 * Returns a list of all the types represented by this external analysis status.
	 */
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	/** Replaces the most recent processing step */
	public void replaceMostRecentStep(ExternalAnalysisProcessingStepInfo updatedStep) {
		// Throws IndexOutOfBoundsException when no step has been added yet. It replaces the last
		// step in insertion order, not the one with the latest timestamp.
		processingSteps.set(processingSteps.size() - 1, updatedStep);
	}

	/**
	 * Returns a sorted list of all the processing steps and their statuses performed on the report.
	 */
	public UnmodifiableList<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		// Returns a sorted copy; the stored list keeps its insertion order, which the serializer
		// relies on.
		return UnmodifiableList.of(sortStepsByTimestamp(processingSteps));
	}

	/** Returns the recorded processing steps in their insertion order. */
	List<ExternalAnalysisProcessingStepInfo> getProcessingStepsInInsertionOrder() {
		// Unsorted on purpose, so that serializing and then deserializing reproduces the same list
		// order and equals still holds.
		return Collections.unmodifiableList(processingSteps);
	}

	private static List<ExternalAnalysisProcessingStepInfo> sortStepsByTimestamp(
			List<ExternalAnalysisProcessingStepInfo> steps) {
		return CollectionUtils.sort(steps, Comparator.comparingLong(ExternalAnalysisProcessingStepInfo::getTimestamp));
	}

	/**
	 * Indicates whether a processing step with a {@link EExternalAnalysisProcessingStatus#isMigrationStep() migration
	 * status} has occurred in this external analysis status.
	 */
	public boolean hasMigrationStep() {
		return processingSteps.stream()
				.anyMatch(step -> step.getStatus().isMigrationStep());
	}

	/**
	 * Indicates whether a processing step with a {@link EExternalAnalysisProcessingStatus#isMigrationStep() migration
	 * status} has succeeded since the most recent external analysis upload in the given partition.
	 */
	public boolean hasMigrationStepSinceLastUpload(String partition) {
		// Uses the per-partition timestamp, or the status-wide one as a fallback. A step with
		// exactly the upload timestamp counts as after the upload.
		long lastUploadTimestamp = getPartitionMetadata(partition).uploadTimestamp();
		return processingSteps.stream()
				.anyMatch(step -> step.getStatus().isMigrationStep()
						&& step.isSuccessful()
						&& step.getTimestamp() >= lastUploadTimestamp);
	}

	public void filterProcessingSteps(Predicate<ExternalAnalysisProcessingStepInfo> filter) {
		processingSteps.removeIf(filter);
	}

	/**
	 * Adds the {@link ExternalAnalysisReportArchiveInfo} to the list of report archive infos.
	 */
	public void addReportArchiveInfos(List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos) {
		this.reportArchiveInfos.addAll(reportArchiveInfos);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalAnalysisStatusInfo that = (ExternalAnalysisStatusInfo) o;
		return isUpload == that.isUpload
				&& uploadTimestamp == that.uploadTimestamp
				&& storedExternally == that.storedExternally
				&& Objects.equals(commit, that.commit)
				&& Objects.equals(message, that.message)
				&& Objects.equals(partitions, that.partitions)
				&& Objects.equals(partitionMetadata, that.partitionMetadata)
				&& Objects.equals(types, that.types)
				&& Objects.equals(processingSteps, that.processingSteps)
				&& Objects.equals(reportArchiveInfos, that.reportArchiveInfos);
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals; the mutable collections make the hash change when the
		// contents change.
		return Objects.hash(commit, isUpload, uploadTimestamp, message, partitions, partitionMetadata, types,
				processingSteps, reportArchiveInfos, storedExternally);
	}

	@VisibleForTesting
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos() {
		return reportArchiveInfos;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Creates a copy of the given status that can be modified independently. If the given status is {@code null}, a
	 * new status is created using the given creator.
	 */
	public static ExternalAnalysisStatusInfo copy(
			@Nullable ExternalAnalysisStatusInfo source,
			Supplier<ExternalAnalysisStatusInfo> creatorIfNull
	) {
		if (source == null) {
			return creatorIfNull.get();
		}

		// A shallow copy: the collections are new, but commit, steps and archive infos are shared
		// with the source.
		ExternalAnalysisStatusInfo copy = new ExternalAnalysisStatusInfo(
				source.commit, source.isUpload, source.uploadTimestamp, source.storedExternally
		);
		copy.message = source.message;
		copy.reportArchiveInfos.addAll(source.reportArchiveInfos);
		copy.partitions.addAll(source.partitions);
		copy.partitionMetadata.putAll(source.partitionMetadata);
		copy.types.addAll(source.types);
		copy.processingSteps.addAll(source.processingSteps);
		return copy;
	}

}
