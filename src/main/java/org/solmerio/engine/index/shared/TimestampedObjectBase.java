package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents an object with a timestamp.
 */
@ExportToTypeScript
public abstract class TimestampedObjectBase implements Comparable<TimestampedObjectBase>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The timestamp property name. */
	protected static final String TIMESTAMP_PROPERTY_NAME = "timestamp";

	/** The format of date_times */
	private static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/** The timestamp of this object. */
	@JsonProperty(TIMESTAMP_PROPERTY_NAME)
	private long timestamp;

	/** Internal constructor that initializes the timestamp. */
	protected TimestampedObjectBase(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns the timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** Sets the timestamp. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Returns the timestamp formatted for the client */
	public String getTimestampFormatted() {
		// The time zone comes from DateUtils.createZonedDateTimeForTimestamp. The pattern is
		// year/month/day with a 24-hour time.
		return DATE_TIME_FORMAT.format(DateUtils.createZonedDateTimeForTimestamp(timestamp));
	}

	/** Orders objects by their timestamp. */
	@Override
	public int compareTo(TimestampedObjectBase other) {
		// Long.compare is used instead of subtraction because subtracting two longs could overflow
		// and flip the sign. Equal timestamps compare as 0.
		return Long.compare(timestamp, other.timestamp);
	}

}
