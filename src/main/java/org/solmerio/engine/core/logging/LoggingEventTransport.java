package org.solmerio.engine.core.logging;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A logged message with its level and time, as stored in logs and sent to clients. */
public final class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The message. */
	@JsonProperty("message")
	private final String message;

	/** The level. */
	@JsonProperty("level")
	private final ELogLevel level;

	/** The time of logging. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("message") String message, @JsonProperty("level") ELogLevel level,
			@JsonProperty("timestamp") long timestamp) {
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** Returns an event with the message and level logged now. */
	public static LoggingEventTransport of(String message, ELogLevel level) {
		return new LoggingEventTransport(message, level, System.currentTimeMillis());
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time of logging. */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof LoggingEventTransport event && event.message.equals(message) && event.level == level
				&& event.timestamp == timestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(message, level, timestamp);
	}

	@Override
	public String toString() {
		return level + ": " + message;
	}
}
