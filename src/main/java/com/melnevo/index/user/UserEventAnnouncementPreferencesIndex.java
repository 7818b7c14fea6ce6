package com.melnevo.index.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The IDs of the event announcements each user has hidden, by user name. */
@Index(name = UserEventAnnouncementPreferencesIndex.INDEX_NAME, options = EStorageOption.BACKUP,
		valueClasses = HashSet.class)
public class UserEventAnnouncementPreferencesIndex extends ChangeTrackingValueIndexBase<HashSet<String>>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-event-announcement-preferences";

	/** Constructor. */
	public UserEventAnnouncementPreferencesIndex(IStore store) {
		super(store);
	}

	/** Returns the IDs of the events the user has hidden. */
	public Set<String> getHiddenEventsForUser(String userName) throws StorageException {
		HashSet<String> hidden = getValue(userName);
		if (hidden == null) {
			return new HashSet<>();
		}
		return hidden;
	}
}
