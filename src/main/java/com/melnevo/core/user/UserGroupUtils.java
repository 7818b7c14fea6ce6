package com.melnevo.core.user;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.PermissionCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Keeps the two sides of group membership in sync: the member names of a {@link UserGroup} and the group ids of a
 * {@link User}.
 */
public class UserGroupUtils {

	private UserGroupUtils() {
		// static utility
	}

	/** Returns the group with the given name, creating and storing an empty group managed in Melnevo if needed. */
	public static UserGroup getOrCreateUserGroup(GlobalStorageSystem globalStorageSystem, String groupName)
			throws StorageException {
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		UserGroup group = groupIndex.getUserGroup(groupName);
		if (group == null) {
			group = new UserGroup(groupName);
			groupIndex.setGroup(group);
			AuditLogs.createUserGroup(groupName, CollectionUtils.asUnmodifiable(group.getUserNames()));
		}
		return group;
	}

	/**
	 * Adds the user to the groups with the given names that exist, on both sides. The groups are stored, the user
	 * has to be stored by the caller.
	 */
	public static void addUserToGroups(User user, List<String> groupNames, UserGroupIndex groupIndex)
			throws StorageException {
		for (UserGroup group : groupIndex.getUserGroups(groupNames)) {
			if (group == null) {
				continue;
			}
			group.addUser(user);
			user.addGroup(group);
			groupIndex.setGroup(group);
			AuditLogs.addUserToGroup(user.getUsername(), group.getName());
		}
	}

	/**
	 * Removes the user from the groups with the given names, on both sides. The groups are stored, the user has to
	 * be stored by the caller.
	 */
	public static void removeUserFromGroups(User user, List<String> groupNames, UserGroupIndex groupIndex)
			throws StorageException {
		for (UserGroup group : groupIndex.getUserGroups(groupNames)) {
			if (group == null) {
				continue;
			}
			group.removeUser(user.getUsername());
			groupIndex.setGroup(group);
			AuditLogs.removeUserFromGroup(user.getUsername(), group.getName());
		}
		Set<String> groupIds = new HashSet<>(user.getGroupIds());
		groupIds.removeAll(groupNames);
		user.setGroupIds(groupIds);
	}

	/** Adds the users of the given names to the group and stores the group and the users. */
	public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex,
			UserGroupIndex groupIndex, IMessageBroker messageBroker) throws StorageException {
		for (User user : userIndex.getUsers(List.copyOf(userNames))) {
			Set<String> groupIds = new HashSet<>(user.getGroupIds());
			if (groupIds.add(group.getName())) {
				user.setGroupIds(groupIds);
				userIndex.setUser(user, messageBroker);
				AuditLogs.addUserToGroup(user.getUsername(), group.getName());
			}
		}
		group.addUserNames(userNames);
		groupIndex.setGroup(group);
		invalidateCaches(messageBroker);
	}

	/** Removes all members from the group and stores the group and its former members. */
	public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
			IMessageBroker messageBroker) throws StorageException {
		removeAllUsersFromGroup(group, userIndex, messageBroker);
		groupIndex.setGroup(group);
	}

	/** Removes all members from the group and stores its former members; the group has to be stored by the caller. */
	public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException {
		for (User user : userIndex.getUsers(List.copyOf(group.getUserNames()))) {
			Set<String> groupIds = new HashSet<>(user.getGroupIds());
			groupIds.remove(group.getName());
			user.setGroupIds(groupIds);
			userIndex.setUser(user, messageBroker);
			AuditLogs.removeUserFromGroup(user.getUsername(), group.getName());
		}
		group.setUserNames(Set.of());
		invalidateCaches(messageBroker);
	}

	/**
	 * Updates the group ids of the users whose membership differs between the old and the new state of a group, and
	 * stores them. The group has to be stored by the caller.
	 */
	public static void updateGroupMembership(UserGroup oldGroup, UserGroup newGroup, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		Set<String> removedUsers = CollectionUtils.differenceSet(oldGroup.getUserNames(), newGroup.getUserNames());
		Set<String> addedUsers = CollectionUtils.differenceSet(newGroup.getUserNames(), oldGroup.getUserNames());
		for (User user : userIndex.getUsers(List.copyOf(removedUsers))) {
			Set<String> groupIds = new HashSet<>(user.getGroupIds());
			groupIds.remove(oldGroup.getName());
			user.setGroupIds(groupIds);
			userIndex.setUser(user, messageBroker);
		}
		for (User user : userIndex.getUsers(List.copyOf(addedUsers))) {
			user.addGroup(newGroup);
			userIndex.setUser(user, messageBroker);
		}
		AuditLogs.updateGroup(oldGroup, newGroup);
		invalidateCaches(messageBroker);
	}

	/** Invalidates the caches that depend on group memberships (on all servers). */
	public static void invalidateCaches(IMessageBroker messageBroker) {
		PermissionCache.invalidate(messageBroker, "User groups changed");
	}
}
