package com.melnevo.core.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The fixed roles on objects of a {@link EBasicPermissionScope}. */
@ExportToTypeScript
public enum EBasicRole implements IRole<EBasicPermission> {

	/** May view the object. */
	VIEWER("Viewer", "May view the object.", EnumSet.of(EBasicPermission.VIEW)),

	/** May view and edit the object. */
	EDITOR("Editor", "May view and edit the object.", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has all permissions on the object. */
	OWNER("Owner", "Has all permissions on the object.", EnumSet.allOf(EBasicPermission.class));

	/** The name shown to users. */
	private final String readableName;

	/** What the role is for. */
	private final String description;

	/** The permissions of the role. */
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
	public boolean isMutable() {
		return false;
	}
}
