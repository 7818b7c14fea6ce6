package com.melnevo.core.cron;

import it.sauronsoftware.cron4j.SchedulingPattern;

/**
 * A cron-like scheduling pattern (minute, hour, day of month, month, day of week), validated on creation.
 */
public final class CronExpression {

	/** The expression as given. */
	private final String expression;

	/** The parsed pattern. */
	private final SchedulingPattern pattern;

	private CronExpression(String expression) {
		this.expression = expression;
		this.pattern = new SchedulingPattern(expression);
	}

	/**
	 * Parses the given expression.
	 *
	 * @throws IllegalArgumentException if the expression is invalid
	 */
	public static CronExpression of(String expression) {
		if (!SchedulingPattern.validate(expression)) {
			throw new IllegalArgumentException("Invalid cron expression: " + expression);
		}
		return new CronExpression(expression);
	}

	/** Returns whether the minute of the given time (milliseconds since the epoch) matches the expression. */
	public boolean matches(long timeMillis) {
		return pattern.match(timeMillis);
	}

	/** Returns the expression as given. */
	public String getExpression() {
		return expression;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CronExpression cron && cron.expression.equals(expression);
	}

	@Override
	public int hashCode() {
		return expression.hashCode();
	}

	@Override
	public String toString() {
		return expression;
	}
}
