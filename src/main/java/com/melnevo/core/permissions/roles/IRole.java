package com.melnevo.core.permissions.roles;

import java.util.Set;

/** A named set of permissions that can be assigned to users, groups or projects. */
public interface IRole<P> {

	/** Returns the name of the role shown to users, which identifies the role. */
	String getReadableName();

	/** Returns what the role is for. */
	String getDescription();

	/** Returns the permissions of the role. */
	Set<P> getPermissions();

	/** Returns whether users may change or delete the role. */
	boolean isMutable();
}
