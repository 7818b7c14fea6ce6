package com.melnevo.core.analysis.configuration;

import java.io.Serial;

/**
 * Signals that an analysis profile is invalid and can't be stored or used.
 * It is a kind of invalid project configuration.
 */
public class InvalidAnalysisProfileException extends ProjectConfigurationException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidAnalysisProfileException(String message) {
		super(message);
	}

	/** Constructor. */
	public InvalidAnalysisProfileException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public InvalidAnalysisProfileException(String message, Throwable cause) {
		super(message, cause);
	}
}
