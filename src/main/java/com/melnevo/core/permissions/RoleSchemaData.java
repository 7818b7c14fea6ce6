package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.util.Set;

/** All global and project roles, as sent to clients. */
public class RoleSchemaData {

	/** The global roles. */
	@JsonProperty("globalRoles")
	public final Set<GlobalRole> globalRoles;

	/** The project roles. */
	@JsonProperty("projectRoles")
	public final Set<ProjectRole> projectRoles;

	/** Constructor. */
	public RoleSchemaData(Set<GlobalRole> globalRoles, Set<ProjectRole> projectRoles) {
		this.globalRoles = globalRoles;
		this.projectRoles = projectRoles;
	}
}
