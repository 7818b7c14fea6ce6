package org.solmerio.engine.core.cancel;

import java.time.Instant;

/** Thrown if a remote server refused access because of rate limiting; the access may be retried later. */
public class RateLimitedAccessException extends RescheduleRequestedException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RateLimitedAccessException(Throwable cause, Instant retryTime) {
		super("Access was rate limited: " + cause.getMessage(), cause, retryTime);
	}
}
