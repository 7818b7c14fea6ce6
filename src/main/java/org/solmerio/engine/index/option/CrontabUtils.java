package org.solmerio.engine.index.option;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.Optional;

/** Works with schedules given as cron expressions (minute, hour, day of month, month, day of week). */
public final class CrontabUtils {

	/** Not instantiated. */
	private CrontabUtils() {
		throw new AssertionError();
	}

	/** Whether the given string is a valid cron expression. */
	public static boolean isValid(String cronExpression) {
		return SchedulingPattern.validate(cronExpression);
	}

	/**
	 * Returns the next time (ms since 1970) at which the given schedule fires, or nothing if the expression is no valid
	 * schedule.
	 */
	public static Optional<Long> getNextExecutionDate(String cronExpression) {
		try {
			return Optional.of(new Predictor(cronExpression).nextMatchingTime());
		} catch (InvalidPatternException e) {
			return Optional.empty();
		}
	}
}
