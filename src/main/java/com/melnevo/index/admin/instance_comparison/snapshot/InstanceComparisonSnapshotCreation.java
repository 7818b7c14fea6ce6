/*
 * Tracks one snapshot run as a mutable, serializable record. Construction sets the status to
 * IN_PROGRESS, creates empty input and ID lists and stamps createdOn from the clock; Jackson also
 * builds objects through this constructor. While the run proceeds, callers append global and
 * project contributions and associated comparison IDs. The run ends with setCompleted or
 * setFailed, which set the status to SUCCESS or FAILURE.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Represents an instance snapshot, which contains the comparison inputs of each comparable feature within this
 * instance.
 * <p>
 * The comparison data can later be used to compare data between two instances.
 */
@ExportToJavaScript
public class InstanceComparisonSnapshotCreation implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ID_PROPERTY = "id";
	private static final String OPTIONS_PROPERTY = "options";
	private static final String INSTANCE_NAME_PROPERTY = "instanceName";

	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * Starts as IN_PROGRESS and only setFailed or setCompleted change it. Nothing stops both from
	 * being called, so the later call decides the final status.
	 */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	@JsonProperty(OPTIONS_PROPERTY)
	private final InstanceComparisonSnapshotCreationOptions options;

	@JsonProperty("globalComparisonInputs")
	private final List<GlobalComparisonContributionBase> globalComparisonInputs;

	@JsonProperty("projectComparisonInputs")
	private final List<ProjectComparisonContributionBase> projectComparisonInputs;

	/**
	 * Null until setFailed stores the exception's message. It may stay null after failure if the
	 * exception carries no message.
	 */
	@JsonProperty("error")
	private String error;

	/**
	 * Starts at 0 and is written only through setWorkload. No getter exists here, so the value
	 * leaves the object only through the annotated field.
	 */
	@JsonProperty("workload")
	private int workload;

	@JsonProperty("createdOn")
	private final long createdOn;

	@JsonProperty(INSTANCE_NAME_PROPERTY)
	private final String instanceName;

	@JsonProperty("associatedComparisonComputationIds")
	private final List<String> associatedComparisonComputationIds;

	@JsonCreator
	public InstanceComparisonSnapshotCreation(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(OPTIONS_PROPERTY) InstanceComparisonSnapshotCreationOptions options,
			@JsonProperty(INSTANCE_NAME_PROPERTY) String instanceName) {
		this.globalComparisonInputs = new ArrayList<>();
		this.projectComparisonInputs = new ArrayList<>();
		this.error = null;
		this.workload = 0;
		this.associatedComparisonComputationIds = new ArrayList<>();
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
		// Epoch milliseconds taken when the constructor runs, not a value passed in by the caller.
		this.createdOn = System.currentTimeMillis();
	}

	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/**
	 * Adds a {@link GlobalComparisonContributionBase} to this instance comparison.
	 */
	public void addGlobalComparisonContribution(GlobalComparisonContributionBase input) {
		globalComparisonInputs.add(input);
	}

	/**
	 * Adds a {@link ProjectComparisonContributionBase} to this instance comparison.
	 */
	public void addProjectComparisonContribution(ProjectComparisonContributionBase input) {
		projectComparisonInputs.add(input);
	}

	/**
	 * Returns the live list, so a caller's changes to it alter this snapshot directly.
	 */
	public List<GlobalComparisonContributionBase> getGlobalComparisonInputs() {
		return globalComparisonInputs;
	}

	public List<ProjectComparisonContributionBase> getProjectComparisonInputs() {
		return projectComparisonInputs;
	}

	public long getCreatedOn() {
		return createdOn;
	}

	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	public void setWorkload(int workload) {
		this.workload = workload;
	}

	public String getId() {
		return id;
	}

	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * Associates the ID of a comparison computation with this snapshot creation.
	 */
	public void addAssociatedComparisonComputationId(String comparisonId) {
		this.associatedComparisonComputationIds.add(comparisonId);
	}

	/**
	 * Logs the full exception with its stack trace, but keeps only getMessage for the JSON error
	 * field. A null argument fails at the log or getMessage call before the status changes.
	 */
	public void setFailed(Exception error) {
		LOGGER.error("Failure during snapshot creation", error);
		this.error = error.getMessage();
		this.status = EInstanceComparisonStatus.FAILURE;
	}

	public void setCompleted() {
		this.status = EInstanceComparisonStatus.SUCCESS;
	}

	/**
	 * Live list that addAssociatedComparisonComputationId appends to, so the same ID can appear
	 * more than once.
	 */
	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}
}
