package com.melnevo.core.log;

import java.io.Serial;
import java.io.Serializable;

/**
 * The number of log messages per level that one logged operation (e.g. a service call) produced.
 *
 * @param debug   the number of debug messages
 * @param info    the number of info messages
 * @param warning the number of warnings
 * @param error   the number of errors
 * @param fatal   the number of fatal errors
 */
public record LogCount(int debug, int info, int warning, int error, int fatal) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns the count without messages. */
	public static LogCount ofZero() {
		return new LogCount(0, 0, 0, 0, 0);
	}

	/** Returns the count of the given number of errors. */
	public static LogCount ofError(int errors) {
		return new LogCount(0, 0, 0, errors, 0);
	}

	/** Returns the number of warnings, errors and fatal errors. */
	public int warningAndHigher() {
		return warning + error + fatal;
	}
}
