package com.melnevo.core.rest.scheduling;

import com.melnevo.commons.service.client.ServiceCallException;

/**
 * A {@link ServiceCallException} that is thrown when the {@link HttpRequestRateLimiter} times out or is interrupted
 * while scheduling a request.
 */
public class RequestSchedulerException extends ServiceCallException {

	private static final long serialVersionUID = 1L;

	/**
	 * {@inheritDoc}
	 */
	public RequestSchedulerException(String message) {
		// Used for timeouts, where no underlying exception exists.
		super(message);
	}

	/**
	 * {@inheritDoc}
	 */
	public RequestSchedulerException(String message, Throwable cause) {
		// Used for interruptions; the InterruptedException is kept as the cause.
		super(message, cause);
	}
}
