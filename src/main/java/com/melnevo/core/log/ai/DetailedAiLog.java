package com.melnevo.core.log.ai;

import java.io.Serial;
import java.util.Collection;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;

/**
 * The detailed log (all log messages, e.g. prompts and answers) of one interaction with an AI model. Users without
 * the permission to see the details get the log with hidden messages (see {@link #hideDetails()}).
 */
public class DetailedAiLog extends DetailedLogEntryBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The message shown instead of the hidden messages. */
	public static final String HIDDEN_MESSAGE = "[details hidden]";

	/** The identifier of the log entry (the same as of its short log). */
	@JsonProperty("id")
	private final LogEntryIdentifier id;

	/** Whether the messages are hidden (not stored; only set on loaded copies). */
	@JsonIgnore
	private transient boolean detailsHidden;

	/** Constructor. */
	public DetailedAiLog(LogEntryIdentifier id, Collection<LoggingEventTransport> loggingEvents) {
		super(id.timestamp(), loggingEvents);
		this.id = id;
	}

	/** Returns the identifier of the log entry. */
	public LogEntryIdentifier getId() {
		return id;
	}

	/**
	 * Hides the messages of this log: afterwards, the logging events keep their level and time, but their message
	 * is {@link #HIDDEN_MESSAGE}, and filtering no longer matches the messages.
	 */
	public void hideDetails() {
		detailsHidden = true;
	}

	/** Returns whether the messages are hidden. */
	@JsonIgnore
	public boolean isDetailsHidden() {
		return detailsHidden;
	}

	/** Returns the logging events; with hidden details, their messages are replaced by {@link #HIDDEN_MESSAGE}. */
	@Override
	@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME)
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		UnmodifiableList<LoggingEventTransport> events = super.getLoggingEvents();
		if (!detailsHidden) {
			return events;
		}
		return CollectionUtils.asUnmodifiable(CollectionUtils.map(events,
				event -> new LoggingEventTransport(HIDDEN_MESSAGE, event.getLevel(), event.getTimestamp())));
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		if (!detailsHidden) {
			return super.getFilterCriteria();
		}
		return Stream.of(Long.toString(getTimestamp()));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		if (!detailsHidden) {
			super.appendFields(builder);
			return;
		}
		for (LoggingEventTransport event : getLoggingEvents()) {
			builder.append("  ").append(event.getLevel()).append("   ").append(event.getMessage()).append("\n");
		}
	}
}
