package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * What is known about an instance comparison snapshot apart from its contributions: its options, the instance it
 * was created on, when, and whether its creation succeeded. It is stored before the snapshot creation job runs and
 * updated when the job ends.
 */
@IndexValueClass
public class InstanceComparisonSnapshotMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	@JsonProperty
	private final String id;

	@JsonProperty
	private EInstanceComparisonStatus status;

	@JsonProperty
	private final InstanceComparisonSnapshotCreationOptions options;

	@JsonProperty
	private @Nullable String error;

	@JsonProperty
	private final long createdOn;

	@JsonProperty
	private final String instanceName;

	/** Creates the metadata of a snapshot whose creation starts now. */
	public InstanceComparisonSnapshotMetaData(String id, InstanceComparisonSnapshotCreationOptions options,
			String instanceName) {
		this(id, EInstanceComparisonStatus.IN_PROGRESS, options, null, System.currentTimeMillis(), instanceName);
	}

	@JsonCreator
	InstanceComparisonSnapshotMetaData(@JsonProperty String id, @JsonProperty EInstanceComparisonStatus status,
			@JsonProperty InstanceComparisonSnapshotCreationOptions options, @JsonProperty @Nullable String error,
			@JsonProperty long createdOn, @JsonProperty String instanceName) {
		this.id = id;
		this.status = status;
		this.options = options;
		this.error = error;
		this.createdOn = createdOn;
		this.instanceName = instanceName;
	}

	/** The id of the snapshot. */
	public String getId() {
		return id;
	}

	/** The state of the snapshot creation. */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** The options the snapshot is created with. */
	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/** The message of the error the creation failed with, if any. */
	public @Nullable String getError() {
		return error;
	}

	/** When the snapshot creation was started (milliseconds since epoch). */
	public long getCreatedOn() {
		return createdOn;
	}

	/** The name of the instance the snapshot was created on. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Marks the snapshot as completed. */
	public void setCompleted() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Marks the snapshot as failed with the given error, whose message is kept; the stack trace is only logged. */
	public void setFailed(Throwable failure) {
		LOGGER.error("Failure during snapshot creation", failure);
		error = failure.getMessage();
		status = EInstanceComparisonStatus.FAILURE;
	}
}
