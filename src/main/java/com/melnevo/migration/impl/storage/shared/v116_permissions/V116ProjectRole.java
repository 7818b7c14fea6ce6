package com.melnevo.migration.impl.storage.shared.v116_permissions;

import java.util.Set;

/**
 * Roles that are tied to projects.
 */
public class V116ProjectRole extends V116RoleBase<V116EProjectPermission> {

	/**
	 * Fixed serial version so stored project roles keep deserializing across releases.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 *
	 * @param readableName
	 *            The name which is visible to the user
	 * @param description
	 *            A brief description of this role
	 * @param permissions
	 *            the permissions contained in this role
	 */
	public V116ProjectRole(String readableName, String description, Set<V116EProjectPermission> permissions) {
		// Always builds a mutable role, since the public path of V116RoleBase sets isMutable to
		// true.
		super(readableName, description, permissions);
	}

}
