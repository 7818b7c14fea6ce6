/*
 * Stores serialized event announcements in a global, backed-up index and finds the ones running at
 * the current moment by scanning every stored value.
 */
package com.melnevo.index.event_announcement;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** The announcements of events shown to users, by event ID. */
@Index(name = EventAnnouncementIndex.INDEX_NAME, options = EStorageOption.BACKUP,
		valueClasses = EventAnnouncement.class)
public class EventAnnouncementIndex extends SerializationBasedValueIndexBase<EventAnnouncement>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "event-announcement-index";

	/** Constructor. */
	public EventAnnouncementIndex(IStore store) {
		super(store);
	}

	/** Returns the events that take place now, ordered by their start. */
	public List<EventAnnouncement> getCurrentEvents() throws StorageException {
		ZonedDateTime now = DateTimeUtils.zonedNow();
		List<EventAnnouncement> current = new ArrayList<>();
		for (EventAnnouncement announcement : getAllEntries().getSecondList()) {
			// The start is inclusive and the end exclusive: for an event from 10:00 to 12:00, a
			// check at 10:00 includes it and a check at 12:00 leaves it out.
			if (!now.isBefore(announcement.getStartTime()) && now.isBefore(announcement.getEndTime())) {
				current.add(announcement);
			}
		}
		// A null comparator sorts by the natural order of EventAnnouncement, so that class must be
		// Comparable, or the sort throws ClassCastException.
		current.sort(null);
		return current;
	}
}
