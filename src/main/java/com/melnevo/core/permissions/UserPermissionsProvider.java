package com.melnevo.core.permissions;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;

/** Computes the {@link UserPermissions} of users. */
public class UserPermissionsProvider {

	/** The groups. */
	private final UserGroupIndex groupIndex;

	/** The roles and assignments. */
	private final PermissionIndex permissionIndex;

	/** The shared cache of roles, assignments and group memberships. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Constructor. */
	public UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/**
	 * Returns the permissions of the user, who belongs to the groups named in the user and to the groups that list
	 * the user as member. A request without login (no user) has the permissions of no user and no group.
	 */
	public UserPermissions getUserPermissions(@Nullable User user) throws StorageException {
		return permissionCacheAccess.getOrUpdate(cache -> {
			Set<String> groupNames = new HashSet<>();
			if (user != null) {
				groupNames.addAll(user.getGroupIds());
				groupNames.addAll(cache.getGroupsOfUser(user.getUsername(), groupIndex));
			}
			return new UserPermissions(user, groupNames, cache.getSnapshot(permissionIndex));
		});
	}
}
