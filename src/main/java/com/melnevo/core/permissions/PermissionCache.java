package com.melnevo.core.permissions;

import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Caches the roles and role assignments of the {@link PermissionIndex} (reloaded whenever the index changed) and the
 * group memberships of the users (dropped when users or groups change).
 */
public class PermissionCache extends StorageCacheBase {

	/** The roles and assignments, or {@code null} if not loaded. */
	private @Nullable Snapshot snapshot;

	/** The names of the groups by member name, or {@code null} if not loaded. */
	private @Nullable SetMap<String, String> groupsByUser;

	/** Returns the roles and assignments, reloading them if the index changed since they were loaded. */
	Snapshot getSnapshot(PermissionIndex permissionIndex) throws StorageException {
		long timestamp = permissionIndex.getLastChangeTimestamp();
		if (snapshot == null || snapshot.timestamp() != timestamp) {
			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			snapshot = new Snapshot(timestamp, roleSchema, permissionIndex.getAllSubjectAssignments());
		}
		return snapshot;
	}

	/** Returns the names of the groups that list the user as member. */
	Set<String> getGroupsOfUser(String username, UserGroupIndex groupIndex) throws StorageException {
		if (groupsByUser == null) {
			SetMap<String, String> groups = new SetMap<>();
			for (UserGroup group : groupIndex.getAllUserGroups().extractSecondList()) {
				group.getUserNames().forEach(member -> groups.add(member, group.getName()));
			}
			groupsByUser = groups;
		}
		return groupsByUser.getCollectionOrEmpty(username);
	}

	@Override
	public void invalidateThreadSafe() {
		snapshot = null;
		groupsByUser = null;
	}

	/** Invalidates the permission caches on all servers. */
	public static void invalidate(IMessageBroker messageBroker, String reason) {
		messageBroker.sendMessage(
				StorageCacheProvider.buildMessageChannelId(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME, PermissionCache.class),
				reason);
	}

	/** The roles and assignments as of the given last change of the permission index. */
	record Snapshot(long timestamp, RoleSchema roleSchema, List<SubjectRoleAssignments> assignments) {
	}
}
