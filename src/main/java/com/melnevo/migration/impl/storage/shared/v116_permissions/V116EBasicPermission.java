package com.melnevo.migration.impl.storage.shared.v116_permissions;

/**
 * Built-in permissions for objects.
 */
public enum V116EBasicPermission {

	/**
	 * Allows a user to view an object
	 */
	VIEW("View"),

	/** Allows a user to edit an object */
	EDIT("Edit"),

	/**
	 * Allows a user to delete an object. Also implies edit and view. You cannot
	 * reasonably grant someone the privilege to delete something he cannot modify
	 * (otherwise, you could overwrite his work without him noticing it). The same
	 * holds true for view vs edit/delete
	 */
	DELETE("Delete"),

	/**
	 * Allows a user to edit a users role with respect to this object before passing
	 * the role over to another user.
	 */
	EDIT_ROLES("Assign Roles");

	/** The name to show in the UI */
	public final String readableName;

	/**
	 * Private constructor with properties
	 *
	 * @param readableName
	 *            The name visible to the user
	 */
	private V116EBasicPermission(String readableName) {
		// The readable name is for display only; code compares the enum constants, so relabeling
		// here does not change which permission is meant.
		this.readableName = readableName;
	}

}
