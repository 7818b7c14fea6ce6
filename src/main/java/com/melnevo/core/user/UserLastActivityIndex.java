package com.melnevo.core.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;

/** The time of the last activity of each user (web and API access). */
@Index(name = UserLastActivityIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserLastActivityIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-last-activity";

	/** The time of the last access by user name. */
	private final ValueIndex<Long> userActivity;

	/** Constructor. */
	public UserLastActivityIndex(IStore store) {
		userActivity = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "users"));
	}

	/** Stores the times of the last activity of the given users. */
	public void setLastActivity(PairList<String, Long> usernameToLastActivityTimestamp) throws StorageException {
		userActivity.setValues(usernameToLastActivityTimestamp);
	}

	/** Returns the times of the last activity of all users. */
	public List<Long> getLastActivityTimestamps() throws StorageException {
		return userActivity.getAllEntries().extractSecondList();
	}

	/** Returns the time of the last activity by user name. */
	public Map<String, Long> getLastActivityByUser() throws StorageException {
		return userActivity.getAllEntries().toMap();
	}

	/** Returns the times of the last activity of all users except the given (e.g. technical) users. */
	public List<Long> getLastActivityTimestamps(Collection<String> excludedUserNames) throws StorageException {
		Set<String> excluded = new HashSet<>(excludedUserNames);
		return userActivity.getAllEntries().filter((username, timestamp) -> !excluded.contains(username))
				.extractSecondList();
	}
}
