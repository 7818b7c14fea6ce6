package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/** Utility methods for {@link Date} objects and timestamps in milliseconds. */
public final class DateUtils {

	private DateUtils() {
		// utility class
	}

	/** Returns the current date according to {@link DateTimeUtils#getClock()}. */
	public static Date getNow() {
		return new Date(DateTimeUtils.millisNow());
	}

	/** Converts the timestamp to a date/time in the zone of {@link DateTimeUtils#getZone()}. */
	public static ZonedDateTime createZonedDateTimeForTimestamp(long timestamp) {
		return DateTimeUtils.atZone(timestamp);
	}

	/** Returns the number of milliseconds in the given number of minutes. */
	public static long minutesToMilliseconds(int minutes) {
		return Duration.ofMinutes(minutes).toMillis();
	}

	/** Returns the number of milliseconds in the given number of days. */
	public static long daysToMilliseconds(int days) {
		return Duration.ofDays(days).toMillis();
	}

	/** Returns the number of milliseconds in the given number of years of 365 days. */
	public static long yearsToMilliseconds(int years) {
		return Duration.ofDays(365L * years).toMillis();
	}

	/** Returns the number of full days from the first to the second date (negative if the second is earlier). */
	public static long diffDays(Date from, Date to) {
		return ChronoUnit.DAYS.between(from.toInstant(), to.toInstant());
	}

	/** Returns the start of the day of the given date in the zone of {@link DateTimeUtils#getZone()}. */
	public static Date truncateToBeginOfDay(Date date) {
		return Date.from(date.toInstant().atZone(DateTimeUtils.getZone()).truncatedTo(ChronoUnit.DAYS).toInstant());
	}

	/** Formats the timestamp as date, e.g. "2024-03-05". */
	public static String formatTimestampToDateYYYYMMDD(long timestamp) {
		return DateTimeUtils.formatTimestamp(timestamp, DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd"));
	}

	/** Formats the timestamp as date with week day, e.g. "Tue Mar 05 2024". */
	public static String formatTimestampToDateEEEMMMDDYYYY(long timestamp) {
		return DateTimeUtils.formatTimestamp(timestamp, DateTimeUtils.createDateTimeFormatter("EEE MMM dd yyyy"));
	}

	/** Formats the timestamp as shown in the UI. */
	public static String getUiFormattedDateString(long timestamp) {
		return DateTimeUtils.getUiFormattedDateString(timestamp);
	}
}
