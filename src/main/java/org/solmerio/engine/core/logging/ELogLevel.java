package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Level;

/** Log levels, ordered by severity. */
public enum ELogLevel {

	/** Debug messages. */
	DEBUG(Level.DEBUG),

	/** Informational messages. */
	INFO(Level.INFO),

	/** Warnings. */
	WARN(Level.WARN),

	/** Errors. */
	ERROR(Level.ERROR),

	/** Fatal errors. */
	FATAL(Level.FATAL);

	/** The Log4j level. */
	private final Level log4JLevel;

	ELogLevel(Level log4JLevel) {
		this.log4JLevel = log4JLevel;
	}

	/** Returns the Log4j level. */
	public Level getLog4JLevel() {
		return log4JLevel;
	}

	/** Returns the level of a Log4j level (levels finer than debug map to debug). */
	public static ELogLevel fromLog4JLevel(Level level) {
		for (int i = values().length - 1; i >= 0; i--) {
			if (level.isMoreSpecificThan(values()[i].log4JLevel)) {
				return values()[i];
			}
		}
		return DEBUG;
	}
}
