package com.melnevo.core.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The fixed roles on objects of a {@link EBasicPermissionScope}. They go out as the other roles do, with the readable
 * names by which assignments name them.
 */
@ExportToTypeScript
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum EBasicRole implements IRole<EBasicPermission> {

	/** May view the object. */
	VIEWER("Viewer", "May view the object.", EnumSet.of(EBasicPermission.VIEW)),

	/** May view and edit the object. */
	EDITOR("Editor", "May view and edit the object.", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has all permissions on the object. */
	OWNER("Owner", "Has all permissions on the object.", EnumSet.allOf(EBasicPermission.class));

	/** The name shown to users. */
	@JsonProperty("readableName")
	private final String readableName;

	/** What the role is for. */
	@JsonProperty("description")
	private final String description;

	/** The permissions of the role. */
	@JsonProperty("permissions")
	private final Set<EBasicPermission> permissions;

	EBasicRole(String readableName, String description, Set<EBasicPermission> permissions) {
		this.readableName = readableName;
		this.description = description;
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	@Override
	@JsonProperty("mutable")
	public boolean isMutable() {
		return false;
	}
}
