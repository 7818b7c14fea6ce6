package org.solmerio.engine.persistence.index.keyed;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** The types of the values (columns) of keyed objects, which decide how queries compare them. */
public enum EKeyedObjectType {

	/** Text, compared ignoring case. */
	STRING,

	/** A number, compared numerically. */
	NUMBER,

	/** A date, stored as comparable ISO string ({@code yyyy-MM-ddTHH:mm:ss}). */
	DATE,

	/** A list of texts; a comparison holds if it holds for one element. */
	STRING_LIST,

	/** A map with text values; a comparison holds if it holds for one value. */
	STRING_MAP,

	/** A map with number values; a comparison holds if it holds for one value. */
	NUMBER_MAP;

	/** The format of dates. */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	/** Whether values are lists of elements. */
	public boolean isList() {
		return this == STRING_LIST;
	}

	/** Whether values are maps. */
	public boolean isMap() {
		return this == STRING_MAP || this == NUMBER_MAP;
	}

	/** Returns the type of single elements of values of this type (the type itself for scalar types). */
	public EKeyedObjectType getElementType() {
		return switch (this) {
		case STRING_LIST, STRING_MAP -> STRING;
		case NUMBER_MAP -> NUMBER;
		default -> this;
		};
	}

	/** Returns the comparable date string of the timestamp (in the default time zone, seconds precision). */
	public static String timestampToDateString(long timestamp) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
				.truncatedTo(ChronoUnit.SECONDS).format(DATE_FORMAT);
	}
}
