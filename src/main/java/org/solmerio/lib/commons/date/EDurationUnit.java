package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

/** Units in which durations are given, each with the suffix used in {@link DurationFormat}. */
public enum EDurationUnit {

	/** Milliseconds. */
	MILLISECONDS("ms", ChronoUnit.MILLIS),

	/** Seconds. */
	SECONDS("s", ChronoUnit.SECONDS),

	/** Minutes. */
	MINUTES("m", ChronoUnit.MINUTES),

	/** Hours. */
	HOURS("h", ChronoUnit.HOURS),

	/** Days of 24 hours. */
	DAYS("d", ChronoUnit.DAYS);

	/** The suffix marking a value in this unit. */
	private final String suffix;

	/** The corresponding time unit. */
	private final ChronoUnit chronoUnit;

	EDurationUnit(String suffix, ChronoUnit chronoUnit) {
		this.suffix = suffix;
		this.chronoUnit = chronoUnit;
	}

	/** Returns the suffix marking a value in this unit, e.g. "s". */
	public String getSuffix() {
		return suffix;
	}

	/** Returns the duration of the given amount of this unit. */
	public Duration toDuration(long amount) {
		return Duration.of(amount, chronoUnit);
	}

	/** Returns the length of one unit. */
	public Duration getDuration() {
		return chronoUnit.getDuration();
	}
}
