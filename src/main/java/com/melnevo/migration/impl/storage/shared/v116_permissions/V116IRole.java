package com.melnevo.migration.impl.storage.shared.v116_permissions;

import java.util.Set;

/**
 * Interface of a role that has a set of permissions which can be assigned to
 * users.
 */
public interface V116IRole<T> {

	/**
	 * Returns a string which names this role to the user
	 *
	 * @return the readable name of the role
	 */
	public String getReadableName();

	/**
	 * Returns a user-readable description of this role
	 *
	 * @return the description of the role
	 */
	public String getDescription();

	/**
	 * Returns all permissions contained in this role
	 *
	 * @return the permissions of the role
	 */
	public Set<T> getPermissions();

	/**
	 * Returns whether this role can be modified or not.
	 *
	 * @return true if this role can be modified, false otherwise
	 */
	public boolean isMutable();
}
