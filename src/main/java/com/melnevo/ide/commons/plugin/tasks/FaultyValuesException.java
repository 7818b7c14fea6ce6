package com.melnevo.ide.commons.plugin.tasks;

import java.io.Serial;

/** Signals that the values a task was to work on do not fit together, with a message for the user. */
public class FaultyValuesException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public FaultyValuesException(String message) {
		super(message);
	}
}
