package com.melnevo.core.rest;

import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;

import java.time.Duration;

import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * Step parameters that override the number of retries and the initial retry delay of failed HTTP requests; without
 * them the given default policy applies.
 */
public class HttpRequestRetryStepParameters {

	/** The parameter with the number of retries. */
	public static final String RETRY_ATTEMPTS_PARAMETER = "http-request-retry-attempts";

	/** The parameter with the initial delay in milliseconds. */
	public static final String RETRY_DELAY_PARAMETER = "http-request-retry-delay";

	/** The policy used if the parameters are not set. */
	private final HttpRequestRetryPolicy defaultPolicy;

	@StepParameter(value = RETRY_ATTEMPTS_PARAMETER, optional = true)
	private int numberOfRetries = -1;

	@StepParameter(value = RETRY_DELAY_PARAMETER, optional = true)
	private long initialRetryDelayInMillis = -1;

	/** Constructor. */
	public HttpRequestRetryStepParameters(HttpRequestRetryPolicy defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	/** Returns the policy given by the parameters (each missing parameter taken from the default policy). */
	public HttpRequestRetryPolicy createRetryPolicy() {
		if (numberOfRetries < 0 && initialRetryDelayInMillis < 0) {
			return defaultPolicy;
		}
		int retries = numberOfRetries < 0 ? defaultPolicy.getNumberOfRetries() : numberOfRetries;
		Duration delay = initialRetryDelayInMillis < 0 ? defaultPolicy.getInitialDelay()
				: Duration.ofMillis(initialRetryDelayInMillis);
		return new HttpRequestRetryPolicy(retries, delay, defaultPolicy.getRetryExceptionTypesAndMessageFilters());
	}
}
