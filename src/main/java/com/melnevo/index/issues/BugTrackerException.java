package com.melnevo.index.issues;

import java.io.Serial;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when the communication with an issue tracker or requirements management tool fails or it returns data that
 * cannot be processed.
 */
public class BugTrackerException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public BugTrackerException(Throwable cause) {
		super(cause);
	}
}
