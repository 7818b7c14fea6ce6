package org.solmerio.lib.commons.date;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Access to the current time and conversions between timestamps (milliseconds since the epoch) and date/time
 * objects. All "now" methods use the same clock and the system's default time zone.
 */
public final class DateTimeUtils {

	/** The clock all "now" methods are based on. */
	private static final Clock CLOCK = Clock.systemDefaultZone();

	/** Format of dates shown in the UI. */
	private static final DateTimeFormatter UI_FORMATTER = createDateTimeFormatter("MMM d, yyyy HH:mm");

	/** Format of dates shown in the UI, with seconds. */
	private static final DateTimeFormatter UI_FORMATTER_WITH_SECONDS = createDateTimeFormatter(
			"MMM d, yyyy HH:mm:ss");

	private DateTimeUtils() {
		// utility class
	}

	/** Returns the clock used to determine the current time. */
	public static Clock getClock() {
		return CLOCK;
	}

	/** Returns the time zone used for conversions. */
	public static ZoneId getZone() {
		return CLOCK.getZone();
	}

	/** Returns the current time in milliseconds since the epoch. */
	public static long millisNow() {
		return CLOCK.millis();
	}

	/** Returns the current instant. */
	public static Instant now() {
		return CLOCK.instant();
	}

	/** Returns the current time in the time zone of {@link #getZone()}. */
	public static ZonedDateTime zonedNow() {
		return ZonedDateTime.now(CLOCK);
	}

	/** Returns the current date in the time zone of {@link #getZone()}. */
	public static LocalDate today() {
		return LocalDate.now(CLOCK);
	}

	/** Converts the timestamp to a date/time in the time zone of {@link #getZone()}. */
	public static ZonedDateTime atZone(long timestamp) {
		return Instant.ofEpochMilli(timestamp).atZone(getZone());
	}

	/** Converts the instant to milliseconds since the epoch; {@code null} (e.g. not calculated yet) stays null. */
	public static @Nullable Long toEpochMillis(@Nullable Instant instant) {
		if (instant == null) {
			return null;
		}
		return instant.toEpochMilli();
	}

	/** Creates a formatter for the pattern with English names (e.g. of months). */
	public static DateTimeFormatter createDateTimeFormatter(String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
	}

	/** Formats the timestamp; formatters without their own zone use {@link #getZone()}. */
	public static String formatTimestamp(long timestamp, DateTimeFormatter formatter) {
		return formatter.format(atZone(timestamp));
	}

	/** Formats the timestamp as shown in the UI, e.g. "Mar 5, 2024 14:07". */
	public static String getUiFormattedDateString(long timestamp) {
		return formatTimestamp(timestamp, UI_FORMATTER);
	}

	/** Formats the timestamp as shown in the UI including seconds, e.g. "Mar 5, 2024 14:07:33". */
	public static String getUiFormattedDateStringWithSeconds(long timestamp) {
		return formatTimestamp(timestamp, UI_FORMATTER_WITH_SECONDS);
	}
}
