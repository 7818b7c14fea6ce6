package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for detailed log entries. Contains a timestamp of the entry and a
 * collection of detailed logging events.
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailedWorkerLog.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = DetailedJavaScriptErrorLog.class, name = "DetailedJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = DetailedServiceLog.class, name = "DetailedServiceLog"),
		@JsonSubTypes.Type(value = DetailedWorkerLog.class, name = "DetailedWorkerLog") })
public abstract class DetailedLogEntryBase extends TimestampedObjectBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the logging events property. */
	protected static final String LOGGING_EVENTS_PROPERTY_NAME = "loggingEvents";

	/** Detailed logging logs log entries. */
	@JsonProperty(DetailedLogEntryBase.LOGGING_EVENTS_PROPERTY_NAME)
	private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	/** The full constructor. */
	protected DetailedLogEntryBase(long timestamp, Collection<LoggingEventTransport> loggingEvents) {
		// Events are copied into this entry's own list, so later changes to the caller's
		// collection do not affect it. A null collection throws here.
		super(timestamp);
		this.loggingEvents.addAll(loggingEvents);
	}

	/** Returns the logging events of the log entry. */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		// Callers get a read-only view and cannot change the stored events.
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

	/** Returns whether any of the filter criteria matches the given pattern. */
	public final boolean matches(Pattern pattern) {
		// Null criteria are skipped, so subclasses may return null for absent fields. find()
		// accepts a partial match; for example, the pattern "err" matches the message "internal
		// error".
		return getFilterCriteria().filter(Objects::nonNull)
				.map(pattern::matcher)
				.filter(Matcher::find)
				.findAny()
				.isPresent();
	}

	/**
	 * Returns all the fields which should be included in filtering based on regex
	 * or fulltext search. Non-existing fields are to be set to null.
	 */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// Both the raw milliseconds and the Date text (default time zone of the JVM) are
		// searchable.
		return Stream.concat(Stream.of(Long.toString(timestamp), new Date(timestamp).toString()),
				loggingEvents.stream().flatMap(event -> Stream.of(event.getMessage())));
	}

	/**
	 * Returns a formatted detailed log representation as a string for this object.
	 */
	public String getFormattedLogEntry() {
		StringBuilder logEntry = new StringBuilder();
		appendFields(logEntry);
		return logEntry.toString();
	}

	/** Appends the representation of all logging events to the builder. */
	protected void appendFields(StringBuilder builder) {
		for (LoggingEventTransport event : loggingEvents) {
			// Each event becomes one indented line: level, then message.
			builder.append("  ").append(event.getLevel()).append(" ");
			builder.append("  ").append(event.getMessage());
			builder.append("\n");
		}
	}
}
