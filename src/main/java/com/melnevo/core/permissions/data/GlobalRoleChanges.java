package com.melnevo.core.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents the request to update all the changes made to global roles.
 */
@ExportToTypeScript
public class GlobalRoleChanges {

	/** Changes to Global Roles. */
	@JsonProperty("globalRolesChange")
	public final RoleChange globalRolesChange;

	/** Changes to global Project Roles. */
	@JsonProperty("globalProjectRolesChange")
	public final RoleChange globalProjectRolesChange;

	/** Changes to Global Basic Permissions grouped by their scope. */
	@JsonProperty("globalBasicRoleChangesByScope")
	public final Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope;

	/** Constructor */
	public GlobalRoleChanges(RoleChange globalRolesChange, RoleChange globalProjectRolesChange,
			Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope) {
		// The values are stored as given, with no null checks or copies, so the caller's map stays
		// shared with this object.
		this.globalRolesChange = globalRolesChange;
		this.globalProjectRolesChange = globalProjectRolesChange;
		this.globalBasicRoleChangesByScope = globalBasicRoleChangesByScope;
	}
}
