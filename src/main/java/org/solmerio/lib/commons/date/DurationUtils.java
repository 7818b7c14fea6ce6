package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Common durations and utility methods for {@link Duration}s. */
public final class DurationUtils {

	/** One second. */
	public static final Duration ONE_SECOND = Duration.ofSeconds(1);

	/** One minute. */
	public static final Duration ONE_MINUTE = Duration.ofMinutes(1);

	/** One hour. */
	public static final Duration ONE_HOUR = Duration.ofHours(1);

	/** One week. */
	public static final Duration ONE_WEEK = Duration.ofDays(7);

	/** One month, approximated as 30 days. */
	public static final Duration ONE_MONTH = Duration.ofDays(30);

	/** One year, approximated as 365 days. */
	public static final Duration ONE_YEAR = Duration.ofDays(365);

	private DurationUtils() {
		// utility class
	}

	/** Returns whether more than the given duration has passed since the timestamp (in milliseconds). */
	public static boolean elapsed(Duration duration, long timestamp) {
		return DateTimeUtils.millisNow() - timestamp > duration.toMillis();
	}

	/** Returns whether more than the given duration has passed since the timestamp (in milliseconds). */
	public static boolean hasElapsed(Duration duration, long timestamp) {
		return elapsed(duration, timestamp);
	}

	/** Returns the smaller of the two durations. */
	public static Duration getSmallerDuration(Duration first, Duration second) {
		if (first.compareTo(second) <= 0) {
			return first;
		}
		return second;
	}

	/** Formats the duration for humans, e.g. "1 day 2 hours 3 minutes 4 seconds" or "250 ms". */
	public static String formatDurationHumanReadable(Duration duration) {
		if (duration.isNegative()) {
			return "-" + formatDurationHumanReadable(duration.negated());
		}
		if (duration.compareTo(ONE_SECOND) < 0) {
			return duration.toMillis() + " ms";
		}
		List<String> parts = new ArrayList<>();
		addPart(parts, duration.toDaysPart(), "day");
		addPart(parts, duration.toHoursPart(), "hour");
		addPart(parts, duration.toMinutesPart(), "minute");
		addPart(parts, duration.toSecondsPart(), "second");
		return String.join(" ", parts);
	}

	private static void addPart(List<String> parts, long amount, String unit) {
		if (amount > 0) {
			parts.add(amount + " " + unit + (amount == 1 ? "" : "s"));
		}
	}
}
