package com.melnevo.index.issues.jira.client;

import java.io.IOException;
import java.io.Serial;

/**
 * Thrown if waiting for a free slot for an HTTP call to Jira was interrupted or timed out.
 */
public class RateLimiterException extends IOException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RateLimiterException(String message) {
		super(message);
	}

	/** Constructor. */
	public RateLimiterException(String message, Throwable cause) {
		super(message, cause);
	}
}
