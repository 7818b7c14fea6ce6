package com.melnevo.jsbuild.compiler;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Logs elapsed time of a single compile: terminate - start. */
public class TimingCompileLogger {

	private final String scriptName;
	private final LocalDateTime startTime;

	/**
	 * The logger is shared by all instances.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public TimingCompileLogger(String scriptName) {
		startTime = LocalDateTime.now();
		this.scriptName = scriptName;
	}

	private String getTimestampPrefix() {
		return getCompileDurationInSeconds() + " s " + scriptName + ":\t";
	}

	/**
	 * Returns the compile duration in seconds (end minus start).
	 */
	public long getCompileDurationInSeconds() {
		LocalDateTime now = LocalDateTime.now();
		// Whole seconds, truncated, so 1.9 s is reported as 1.
		return startTime.until(now, ChronoUnit.SECONDS);
	}

	/** Logs a standard message. */
	public void log(String msg) {
		log(msg, null);
	}

	/** Logs a message together with a throwable. */
	public void log(String msg, Throwable t) {
		// Locks on the class, so messages from concurrently running tasks are written one at a
		// time.
		synchronized (TimingCompileLogger.class) {
			LOGGER.info(getTimestampPrefix() + msg, t);
		}
	}

}
