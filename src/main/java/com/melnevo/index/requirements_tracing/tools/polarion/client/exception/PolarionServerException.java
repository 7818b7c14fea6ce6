package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

import java.io.Serial;

/** Signals that the Polarion server could not be reached or answered a request with an error. */
public class PolarionServerException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionServerException(String message) {
		super(message);
	}

	/** Constructor. */
	public PolarionServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
