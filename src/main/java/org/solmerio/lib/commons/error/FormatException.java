package org.solmerio.lib.commons.error;

import java.io.Serial;

/** Signals that a string or data does not have the expected format. */
public class FormatException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public FormatException(String message) {
		super(message);
	}

	/** Constructor. */
	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
