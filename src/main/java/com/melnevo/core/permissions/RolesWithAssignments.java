package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.IRole;

import java.util.Set;

/** The roles that can be assigned for an instance, with the current assignments. */
public class RolesWithAssignments {

	/** The roles. */
	@JsonProperty("roles")
	public final Set<? extends IRole<?>> roles;

	/** The current assignments. */
	@JsonProperty("assignments")
	public final Set<RoleAssignmentWithGlobalInfo> assignments;

	/** Constructor. */
	public RolesWithAssignments(Set<? extends IRole<?>> roles, Set<RoleAssignmentWithGlobalInfo> assignments) {
		this.roles = roles;
		this.assignments = assignments;
	}
}
