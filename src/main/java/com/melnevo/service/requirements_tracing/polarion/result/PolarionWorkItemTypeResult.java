package com.melnevo.service.requirements_tracing.polarion.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.Collections;
import java.util.List;

/**
 * Result of the call to the Polarion work item schema service to retrieve the work item types for a Polarion project.
 */
public class PolarionWorkItemTypeResult extends ExternalToolIssueFieldResultBase {

	/**
	 * List of work item types available for a certain Polarion project.
	 */
	@JsonProperty
	private final List<PolarionWorkItemType> workItemTypes;

	/**
	 * Constructs new error result
	 */
	public PolarionWorkItemTypeResult(String errorMessage) {
		// The error result uses an empty list instead of null, so consumers can iterate the types
		// unconditionally.
		super(errorMessage);
		workItemTypes = Collections.emptyList();
	}

	/**
	 * Constructs new success result
	 */
	public PolarionWorkItemTypeResult(List<PolarionWorkItemType> workItemTypes) {
		// An empty error message marks success. The type list is stored as passed, without
		// copying.
		super("");
		this.workItemTypes = workItemTypes;
	}

	/**
	 * Used by Jackson when reading a serialized result. Unlike the other constructors, it does not
	 * replace a missing type list with an empty one.
	 */
	@JsonCreator
	public PolarionWorkItemTypeResult(@JsonProperty String errorMessage,
									  @JsonProperty List<PolarionWorkItemType> workItemTypes) {
		super(errorMessage);
		this.workItemTypes = workItemTypes;
	}

}
