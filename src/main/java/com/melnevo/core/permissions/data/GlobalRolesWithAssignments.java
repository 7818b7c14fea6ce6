package com.melnevo.core.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.GlobalRole;

import java.util.Set;

/** All global roles, with the names of those assigned to one subject. */
public class GlobalRolesWithAssignments {

	/** All global roles. */
	@JsonProperty("globalRoles")
	public final Set<GlobalRole> globalRoles;

	/** The names of the global roles assigned to the subject. */
	@JsonProperty("assignedRoleNames")
	public final Set<String> assignedRoleNames;

	/** Constructor. */
	public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles, Set<String> assignedRoleNames) {
		this.globalRoles = globalRoles;
		this.assignedRoleNames = assignedRoleNames;
	}
}
