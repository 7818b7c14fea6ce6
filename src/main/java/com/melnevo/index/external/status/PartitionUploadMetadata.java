package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Server-internal metadata about the most recent upload that (re-)wrote a partition of a report: In a partitioned
 * upload status, every partition keeps track of the upload that last wrote it, so reuploading alters only the metadata
 * of the re-uploaded partitions.
 *
 * @param uploadTimestamp The time at which the upload has been written.
 * @param message         Informational message provided for this upload.
 */
public record PartitionUploadMetadata(@JsonProperty long uploadTimestamp, @JsonProperty String message) {

	/**
	 * The explicit creator and annotated accessors let Jackson map the JSON properties to this
	 * record's components.
	 */
	@JsonCreator
	public PartitionUploadMetadata {
	}

	@Override
	@JsonProperty
	public long uploadTimestamp() {
		return uploadTimestamp;
	}

	@Override
	@JsonProperty
	public String message() {
		return message;
	}

}
