package com.melnevo.core.permissions.roles;

/** A permission, i.e. a right to perform an action or access data, granted to users or groups via roles. */
public interface IPermission {
	// Marker for the permission enums.
}
