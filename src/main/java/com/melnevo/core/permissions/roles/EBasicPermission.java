package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Permissions on single objects of a {@link EBasicPermissionScope}, e.g. on one dashboard. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EBasicPermission implements IPermission {

	/** View the object. */
	VIEW("View"),

	/** Edit the object. */
	EDIT("Edit"),

	/** Delete the object. */
	DELETE("Delete"),

	/** Assign roles on the object to other users. */
	EDIT_ROLES("Assign Roles");

	/** The name shown to users. */
	public final String readableName;

	EBasicPermission(String readableName) {
		this.readableName = readableName;
	}
}
