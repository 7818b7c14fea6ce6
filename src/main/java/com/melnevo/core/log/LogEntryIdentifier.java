package com.melnevo.core.log;

import java.io.Serial;
import java.io.Serializable;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Identifies a log entry: its timestamp (milliseconds) and a random part that tells apart entries of the same
 * millisecond. Encoded as {@code <timestamp>-<uuid>}.
 *
 * @param timestamp the time the entry was created
 * @param uuid      the random part
 */
public record LogEntryIdentifier(long timestamp, UUID uuid) implements Serializable, Comparable<LogEntryIdentifier> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns a new identifier for an entry created at the given time. */
	public static LogEntryIdentifier freshWithTimestamp(long timestamp) {
		return new LogEntryIdentifier(timestamp, UUID.randomUUID());
	}

	/**
	 * Parses an encoded identifier (see {@link #encode()}).
	 *
	 * @throws IllegalArgumentException if the identifier is malformed
	 */
	@JsonCreator
	public static LogEntryIdentifier decodeIdentifier(String encoded) {
		int separator = encoded.indexOf('-');
		if (separator <= 0) {
			throw new IllegalArgumentException("Invalid log entry identifier: " + encoded);
		}
		try {
			return new LogEntryIdentifier(Long.parseLong(encoded.substring(0, separator)),
					UUID.fromString(encoded.substring(separator + 1)));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid log entry identifier: " + encoded, e);
		}
	}

	/** Returns the encoded identifier. */
	@JsonValue
	public String encode() {
		return timestamp + "-" + uuid;
	}

	@Override
	public int compareTo(LogEntryIdentifier other) {
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return uuid.compareTo(other.uuid);
	}

	@Override
	public String toString() {
		return encode();
	}
}
