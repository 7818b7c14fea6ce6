package org.solmerio.engine.index.option;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.Map;
import java.util.Optional;

/** Works with schedules given as cron expressions (minute, hour, day of month, month, day of week). */
public final class CrontabUtils {

	/** The cron macros that options use as schedules (e.g. "@midnight") and the expressions they stand for. */
	private static final Map<String, String> MACROS = Map.of("@yearly", "0 0 1 1 *", "@annually", "0 0 1 1 *",
			"@monthly", "0 0 1 * *", "@weekly", "0 0 * * 0", "@daily", "0 0 * * *", "@midnight", "0 0 * * *",
			"@hourly", "0 * * * *");

	/** Not instantiated. */
	private CrontabUtils() {
		throw new AssertionError();
	}

	/** Whether the given string is a valid cron expression. */
	public static boolean isValid(String cronExpression) {
		return SchedulingPattern.validate(expandMacro(cronExpression));
	}

	/** Returns the cron expression a macro (e.g. "@midnight") stands for, any other expression unchanged. */
	public static String expandMacro(String cronExpression) {
		return MACROS.getOrDefault(cronExpression.trim(), cronExpression);
	}

	/**
	 * Returns the next time (ms since 1970) at which the given schedule fires, or nothing if the expression is no valid
	 * schedule.
	 */
	public static Optional<Long> getNextExecutionDate(String cronExpression) {
		try {
			return Optional.of(new Predictor(expandMacro(cronExpression)).nextMatchingTime());
		} catch (InvalidPatternException e) {
			return Optional.empty();
		}
	}
}
