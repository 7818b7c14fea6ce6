/*
 * Serializable, JSON-mapped summary of one partition: its name, counts of uploads, errors and
 * pending uploads, and the timestamp, commit message and commit of the last upload. Jackson builds
 * it through the annotated constructor and reads every field through its @JsonProperty annotation.
 * Only the name and the three counts have getters; the three last-upload fields are read only
 * through that field mapping.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Holds information about a partition name and its uploads */
public class ExternalAnalysisPartitionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	@JsonProperty
	private final String name;

	/**
	 * The three counts are not final, yet no method in this class changes them after construction.
	 */
	@JsonProperty
	private int uploadCount;

	@JsonProperty
	private int errorCount;

	@JsonProperty
	private int pendingCount;

	@JsonProperty
	private final long lastUploadTimestamp;

	@JsonProperty
	private final String lastUploadCommitMessage;

	@JsonProperty
	private final CommitDescriptor lastUploadCommit;

	/**
	 * Stores all seven values exactly as given, so null or negative inputs are kept unchanged.
	 */
	@JsonCreator
	public ExternalAnalysisPartitionInfo(
			@JsonProperty String name,
			@JsonProperty int uploadCount,
			@JsonProperty int errorCount,
			@JsonProperty int pendingCount,
			@JsonProperty long lastUploadTimestamp,
			@JsonProperty String lastUploadCommitMessage,
			@JsonProperty CommitDescriptor lastUploadCommit) {
		this.name = name;
		this.uploadCount = uploadCount;
		this.errorCount = errorCount;
		this.pendingCount = pendingCount;
		this.lastUploadTimestamp = lastUploadTimestamp;
		this.lastUploadCommitMessage = lastUploadCommitMessage;
		this.lastUploadCommit = lastUploadCommit;
	}

	public String getName() {
		return name;
	}

	public int getUploadCount() {
		return uploadCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getPendingCount() {
		return pendingCount;
	}
}
