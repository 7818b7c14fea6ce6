package com.melnevo.service.requirements_tracing.polarion.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.Collections;
import java.util.List;

/**
 * Result of the call to the Polarion work item schema service to retrieve the user-definable link roles for a Polarion project.
 * Only returns the user-definable link roles, not the hierarchy link roles.
 */
public class PolarionWorkItemLinkRolesResult extends ExternalToolIssueFieldResultBase {

	/**
	 * List of user-definable link roles available for a certain Polarion project.
	 */
	@JsonProperty
	private final List<PolarionWorkItemLinkRole> linkRoles;

	/**
	 * Constructs new error result
	 */
	public PolarionWorkItemLinkRolesResult(String errorMessage) {
		// The error result uses an empty list instead of null, so serialized errors still carry an
		// empty role array.
		super(errorMessage);
		linkRoles = Collections.emptyList();
	}

	/**
	 * Constructs new success result
	 */
	public PolarionWorkItemLinkRolesResult(List<PolarionWorkItemLinkRole> linkRoles) {
		// An empty error message marks success. The role list is stored as passed, without
		// copying.
		super("");
		this.linkRoles = linkRoles;
	}

	/**
	 * Jackson deserialization path. Both fields are taken as sent, so a missing role list stays
	 * null.
	 */
	@JsonCreator
	public PolarionWorkItemLinkRolesResult(@JsonProperty String errorMessage,
										   @JsonProperty List<PolarionWorkItemLinkRole> linkRoles) {
		super(errorMessage);
		this.linkRoles = linkRoles;
	}

	/**
	 * Returns the list of user-definable link roles.
	 */
	public List<PolarionWorkItemLinkRole> getPolarionWorkItemLinkRoles() {
		return linkRoles;
	}

}
