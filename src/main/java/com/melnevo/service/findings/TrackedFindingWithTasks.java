/*
 * Extends a tracked finding with a type name and the finding's tasks grouped by task status, and
 * serializes both as JSON properties. The JSON creator builds the finding from its plain fields
 * and the type name. The package-level constructor copies an existing tracked finding and attaches
 * a given task map. getNumberOfTasks reports the size of that map's values.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import com.melnevo.index.task.ETaskStatus;
import org.solmerio.lib.commons.collections.ListMap;

public class TrackedFindingWithTasks extends TrackedFinding {

	private static final long serialVersionUID = 1L;

	private static final String TYPE_NAME_PROPERTY = "typeName";

	private static final String TASKS_BY_STATUS_PROPERTY = "tasksByStatus";

	@JsonProperty(TYPE_NAME_PROPERTY)
	private final String typeName;

	/**
	 * Not final and not a creator parameter, so during JSON deserialization Jackson has to set it
	 * through the annotated field after the creator has run.
	 */
	@JsonProperty(TASKS_BY_STATUS_PROPERTY)
	private ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> tasksByStatus;

	@JsonCreator
	public TrackedFindingWithTasks(
		@JsonProperty(TYPE_NAME_PROPERTY) String typeName,
		@JsonProperty("groupName") String groupName,
		@JsonProperty("categoryName") String categoryName,
		@JsonProperty("message") String message,
		@JsonProperty("location") ElementLocation location,
		@JsonProperty("id") String id,
		@JsonProperty("birth") CommitDescriptor birth,
		@JsonProperty("death") CommitDescriptor death) {
		super(groupName, categoryName, message, location, id, birth, death);
		this.typeName = typeName;
	}

	/** Creates a finding with tasks from an existing tracked finding. */
	TrackedFindingWithTasks(TrackedFinding other, String typeName,
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> tasksByStatus) {
		super(other);
		this.typeName = typeName;
		this.tasksByStatus = tasksByStatus;
	}

	/**
	 * tasksByStatus must be set before this is called.
	 */
	public Integer getNumberOfTasks() {
		return tasksByStatus.getValues().size();
	}
}
