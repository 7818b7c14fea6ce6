// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** Stand-in: the IDE's logger, writing to java.util.logging. */
public final class Logger {

	private final java.util.logging.Logger delegate;

	private Logger(String category) {
		delegate = java.util.logging.Logger.getLogger(category);
	}

	/** Returns the logger of the category. */
	public static Logger getInstance(String category) {
		return new Logger(category);
	}

	/** Returns whether trace messages are logged. */
	public boolean isTraceEnabled() {
		return delegate.isLoggable(Level.FINER);
	}

	/** Logs a trace message. */
	public void trace(String message) {
		delegate.finer(message);
	}

	/** Returns whether debug messages are logged. */
	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	/** Logs a debug message. */
	public void debug(String message) {
		delegate.fine(message);
	}
}
