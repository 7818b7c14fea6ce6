package com.melnevo.migration.impl.storage.shared.v116_permissions;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for roles with arbitrary permission types. See {@link V116IRole} for
 * semantics.
 */
public abstract class V116RoleBase<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name to display for this role in the UI */
	private final String readableName;

	/** The description to describe to the user what this role is for */
	private final String description;

	/**
	 * The set of permissions that are tied to this role.
	 */
	private final Set<T> permissions;

	/** Whether this role is mutable (see {@link V116IRole#isMutable()} */
	private final boolean isMutable;

	/** See {@link V116IRole#getReadableName()} */
	public String getReadableName() {
		return readableName;
	}

	/** Constructor for a mutable role */
	protected V116RoleBase(String readableName, String description, Set<T> permissions) {
		// Every subclass goes through this path, so roles built here always report mutable.
		this(readableName, description, true, permissions);
	}

	/** Private constructor with a flag telling whether this role is mutable */
	private V116RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored as passed in, so removePermission changes the caller's set and fails
		// if it is unmodifiable.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/**
	 * Constructor with an array instead of the {@link Set} of permission
	 */
	protected V116RoleBase(String readableName, String description, T[] permissions) {
		// Duplicate entries in the array collapse into one permission in the resulting set.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** See {@link V116IRole#getPermissions()} */
	public Set<T> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return getReadableName();
	}

	/**
	 * Remove a permission
	 * 
	 * @param permission the permission to remove
	 */
	public void removePermission(T permission) {
		// Removing a permission that is absent leaves the set unchanged.
		permissions.remove(permission);
	}

}
