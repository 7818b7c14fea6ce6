package com.melnevo.migration.impl.storage.v225;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Old version of the {@code RoleBase} class corresponding to the storage at
 * {@code EStorageSystemVersion#STORAGE_SYSTEM_V225}.
 */
public abstract class V225RoleBase<T> implements Serializable {

	/**
	 * Must stay fixed; it is compared against the stored serialized class during deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/** The readable name of this role. */
	private final String readableName;

	/** The description of this role. */
	private final String description;

	/** The permissions of this role. */
	private final Set<T> permissions;

	/** Defines whether this role can be changed. */
	private final boolean isMutable;

	/**
	 * @param readableName The readable name of this role.
	 * @param description  The description of this role.
	 * @param permissions  The permissions of this role.
	 */
	protected V225RoleBase(final String readableName, final String description, final T[] permissions) {
		this.readableName = readableName;
		this.description = description;

		// Duplicate entries in the array collapse into a single set element.
		this.permissions = CollectionUtils.asHashSet(permissions);

		// Every role built through this constructor is mutable.
		this.isMutable = true;
	}

	/**
	 * @return The permissions added to this role.
	 */
	public Set<T> getPermissions() {
		// Returns the live set, so changes made by callers also change this role.
		return permissions;
	}

	/**
	 * Add a permission to this role. Does nothing if the permission has already been added.
	 */
	public void addPermission(T permission) {
		// The set must be mutable for this call to work, which holds for sets built by the
		// constructor above.
		permissions.add(permission);
	}

}
