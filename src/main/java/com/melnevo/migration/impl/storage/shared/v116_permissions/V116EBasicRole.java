package com.melnevo.migration.impl.storage.shared.v116_permissions;

import java.util.EnumSet;
import java.util.Set;

/** Built-in roles a user can have */
public enum V116EBasicRole implements V116IRole<V116EBasicPermission> {

	/** Grants basic rights to see objects */
	VIEWER("Viewer", EnumSet.of(V116EBasicPermission.VIEW)),

	/** Grants the rights to edit objects. And also to view them; obviously ;) */
	EDITOR("Editor", EnumSet.of(V116EBasicPermission.VIEW, V116EBasicPermission.EDIT)),

	/**
	 * Grants full rights to an object, including deletion.
	 */
	OWNER("Owner", EnumSet.allOf(V116EBasicPermission.class));

	/**
	 * The name of the role as visible in the UI. Should be concise and fit in a
	 * button, hence it should not contain whitespace
	 */
	private final String readableName;

	/**
	 * This set contains the permissions associated to this role. The permissions in the
	 * base set are always relative to the object which had this role assigned. A
	 * permission to edit a metric profile does not give the user the right to edit
	 * anything contained within the Metric Profile
	 */
	private final EnumSet<V116EBasicPermission> permissions;

	/**
	 * Creates a new role with a readable name and a set of contained permissions
	 *
	 * @param readableName
	 *            the name visible in the UI
	 * @param permissions
	 *            the permissions contained in this role
	 */
	private V116EBasicRole(String readableName, EnumSet<V116EBasicPermission> permissions) {
		// The set is kept as given, not copied, so the constants must not share or hand out a set
		// that anyone mutates.
		this.readableName = readableName;
		this.permissions = permissions;
	}

	/**
	  {@inheritDoc}
	 */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/**
	  {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		// Built-in roles have no description; callers must handle null here.
		return null;
	}

	/**
	  {@inheritDoc}
	 */
	@Override
	public Set<V116EBasicPermission> getPermissions() {
		// Returns the stored EnumSet itself, so a caller that modifies it changes the permissions
		// of the role for every user.
		return permissions;
	}

	/**
	  {@inheritDoc}
	 */
	@Override
	public String toString() {
		return readableName;
	}

	/**
	  {@inheritDoc}
	 */
	@Override
	public boolean isMutable() {
		// Built-in roles are fixed constants and are always reported as not mutable, unlike roles
		// built through V116RoleBase.
		return false;
	}

}
