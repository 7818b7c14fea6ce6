package com.melnevo.index.backup.read;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

/**
 * Keeps the users and groups of this instance when the global data of a backup replaces them: the users and groups
 * existing before the import are added again afterwards if the backup has none of the same name. So the user who
 * runs the import (and everybody else) can still log in.
 */
public class UserAndGroupHandler {

	/** The index layer before the import. */
	private final IndexLayer currentIndexLayer;

	/** The index layer the import writes to. */
	private final IndexLayer importIndexLayer;

	/** Whether the backup contains the users. */
	private final boolean backupContainsUsers;

	/** The users existing before the import. */
	private final List<User> existingUsers = new ArrayList<>();

	/** The groups existing before the import. */
	private final List<UserGroup> existingGroups = new ArrayList<>();

	/** Constructor. */
	public UserAndGroupHandler(IndexLayer currentIndexLayer, IndexLayer importIndexLayer,
			boolean backupContainsUsers) {
		this.currentIndexLayer = currentIndexLayer;
		this.importIndexLayer = importIndexLayer;
		this.backupContainsUsers = backupContainsUsers;
	}

	/** Remembers the existing users and groups (if the backup replaces them). */
	public void preImport() throws StorageException {
		if (!backupContainsUsers) {
			return;
		}
		existingUsers.addAll(currentIndexLayer.openGlobalIndex(UserIndex.class).getAllUsers());
		existingGroups.addAll(currentIndexLayer.openGlobalIndex(UserGroupIndex.class).getAllUserGroups()
				.extractSecondList());
	}

	/** Adds the remembered users and groups the backup did not contain. */
	public void postImport() throws StorageException {
		UserIndex userIndex = importIndexLayer.openGlobalIndex(UserIndex.class);
		List<User> missingUsers = new ArrayList<>();
		for (User user : existingUsers) {
			if (userIndex.getUser(user.getUsername()) == null) {
				missingUsers.add(user);
			}
		}
		if (!missingUsers.isEmpty()) {
			userIndex.setUsers(missingUsers, importIndexLayer.getMessageBroker());
		}
		UserGroupIndex groupIndex = importIndexLayer.openGlobalIndex(UserGroupIndex.class);
		for (UserGroup group : existingGroups) {
			if (groupIndex.getUserGroup(group.getName()) == null) {
				groupIndex.setGroup(group);
			}
		}
	}
}
