package com.melnevo.migration.impl.storage.v225;

/**
 * Old version of the {@code ProjectRole} class corresponding to the storage at
 * {@code EStorageSystemVersion#STORAGE_SYSTEM_V225}.
 */
public class V225ProjectRole extends V225RoleBase<V225EProjectPermission> {

	/**
	 * Must stay fixed so that roles serialized at this version still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param readableName
	 * 		The readable name of this role.
	 * @param description
	 * 		The description of this role.
	 * @param permissions
	 * 		The permissions associated with this role.
	 */
	public V225ProjectRole(String readableName, String description, V225EProjectPermission... permissions) {
		// The permissions array is copied into a mutable hash set by the base class.
		super(readableName, description, permissions);
	}

}
