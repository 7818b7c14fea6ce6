package com.melnevo.core.rest.client.scheduling;

import com.melnevo.commons.service.client.ServiceCallException;

/** Indicates an error during the execution of {@link HttpRequestRateLimiter}. */
public class RequestSchedulerException extends ServiceCallException {
	private static final long serialVersionUID = 1L;

	/**
	 * Used for scheduling failures such as timeouts, which callers see as a ServiceCallException.
	 */
	public RequestSchedulerException(String message) {
		super(message);
	}

	public RequestSchedulerException(String message, Throwable cause) {
		super(message, cause);
	}
}
