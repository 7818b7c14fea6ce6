package com.melnevo.index.ai.findings;

import java.io.Serial;

/** Thrown if the AI could not propose a resolution of a finding. */
public class FindingResolutionException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public FindingResolutionException(String message) {
		super(message);
	}

	/** Constructor. */
	public FindingResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
