package com.melnevo.core.log.custom;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The events logged by the custom loggers, keeping at most the configured number of newest events.
 */
@Index(name = CustomLogEventIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CustomLogEventIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "custom-log-events";

	/** The default maximum number of events. */
	private static final int DEFAULT_MAX_SIZE = 1000;

	/** Key of the events. */
	private static final String EVENTS_KEY = "events";

	/** Key of the maximum number of events. */
	private static final String MAX_SIZE_KEY = "max-size";

	/** The stored values. */
	private final ValueIndex<Object> values;

	/** Constructor. */
	public CustomLogEventIndex(IStore store) {
		values = ValueIndex.forSerializable(store);
	}

	/** Returns the maximum number of events kept. */
	public synchronized int getMaxSize() throws StorageException {
		Object maxSize = values.getValue(MAX_SIZE_KEY);
		if (maxSize instanceof Integer size) {
			return size;
		}
		return DEFAULT_MAX_SIZE;
	}

	/** Sets the maximum number of events kept, dropping the oldest events beyond it. */
	public synchronized void setMaxSize(int maxSize) throws StorageException {
		values.setValue(MAX_SIZE_KEY, Math.max(0, maxSize));
		storeEvents(getEvents());
	}

	/** Returns the events, oldest first. */
	@SuppressWarnings("unchecked")
	public synchronized List<LoggingEventTransport> getEvents() throws StorageException {
		Object events = values.getValue(EVENTS_KEY);
		if (events == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>((List<LoggingEventTransport>) events);
	}

	/** Adds an event, dropping the oldest events beyond the maximum number. */
	public synchronized void addEvent(LoggingEventTransport event) throws StorageException {
		List<LoggingEventTransport> events = getEvents();
		events.add(event);
		storeEvents(events);
	}

	/** Removes all events. */
	public synchronized void clearEvents() throws StorageException {
		values.removeValue(EVENTS_KEY);
	}

	private void storeEvents(List<LoggingEventTransport> events) throws StorageException {
		int maxSize = getMaxSize();
		List<LoggingEventTransport> kept = events.subList(Math.max(0, events.size() - maxSize), events.size());
		values.setValue(EVENTS_KEY, new ArrayList<>(kept));
	}
}
