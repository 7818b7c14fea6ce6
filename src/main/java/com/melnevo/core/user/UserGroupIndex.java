package com.melnevo.core.user;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the user groups, by group name. */
@Index(name = UserGroupIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class UserGroupIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-groups";

	/** The groups by name. */
	private final ValueIndex<UserGroup> delegate;

	/** Constructor. */
	public UserGroupIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the group with the given name, or {@code null} if there is none. */
	public @Nullable UserGroup getUserGroup(String groupName) throws StorageException {
		return delegate.getValue(groupName);
	}

	/** Returns the group with the given name, or {@code null} if there is none. */
	public @Nullable UserGroup getValue(String groupName) throws StorageException {
		return getUserGroup(groupName);
	}

	/** Returns the groups with the given names, in the order of the names ({@code null} for an unknown name). */
	public List<@Nullable UserGroup> getUserGroups(List<String> groupNames) throws StorageException {
		return delegate.getValues(groupNames);
	}

	/** Returns all groups by name. */
	public PairList<String, UserGroup> getAllUserGroups() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns all groups by name. */
	public PairList<String, UserGroup> getAllEntries() throws StorageException {
		return getAllUserGroups();
	}

	/** Returns the groups the user is a member of. */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		return getAllUserGroups().extractSecondList().stream()
				.filter(group -> group.getUserNames().contains(user.getUsername())).toList();
	}

	/** Stores the group, replacing a group of the same name. */
	public void setGroup(UserGroup group) throws StorageException {
		delegate.setValue(group.getName(), group);
	}

	/** Stores the groups, replacing groups of the same names. */
	public void setGroups(List<UserGroup> groups) throws StorageException {
		delegate.setValues(PairList.generate(groups, UserGroup::getName, group -> group));
	}

	/** Removes the group with the given name. */
	public void removeGroup(String groupName) throws StorageException {
		delegate.removeValue(groupName);
	}
}
