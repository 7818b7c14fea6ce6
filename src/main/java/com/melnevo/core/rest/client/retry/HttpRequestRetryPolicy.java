package com.melnevo.core.rest.client.retry;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Interceptor;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Defines the retry policy for connection failures on a {@link okhttp3.OkHttpClient}. Only failures in the
 * {@link okhttp3.Request} are handled. Errors in the {@link okhttp3.Response} are never retried, i.e. when the
 * {@link okhttp3.Response#code()} is not in the 2xx Http status range.
 */
public class HttpRequestRetryPolicy {

	/**
	 * This system property allows setting the default number of retry attempts for requests failing with a transient
	 * error.
	 */
	private static final String RETRY_ATTEMPTS_PROPERTY_NAME = "com.melnevo.client.request-retry.attempts";
	/**
	 * This system property allows setting the default delay between retry attempts for requests failing with a
	 * transient error.
	 */
	private static final String RETRY_DELAY_PROPERTY_NAME = "com.melnevo.client.request-retry.delay-millis";

	public static final Function<IOException, Boolean> RETRY_ALL_MESSAGES_FILTER = e -> true;

	/**
	 * Only a SocketException whose message mentions a reset connection is retried; other socket
	 * errors and null messages are not.
	 */
	private static final Function<IOException, Boolean> CONTAINS_CONNECTION_RESET_FILTER =
			e -> e.getMessage() != null && e.getMessage().contains("Connection reset");

	/**
	 * Keys are looked up by exact class, so subclasses of these exceptions do not match unless
	 * listed themselves.
	 */
	public static final Map<Class<? extends IOException>, Function<IOException, Boolean>>
			DEFAULT_RETRY_EXCEPTION_TYPES_AND_MESSAGE_FILTERS = Map.of(
			SocketTimeoutException.class, RETRY_ALL_MESSAGES_FILTER,
			SocketException.class, CONTAINS_CONNECTION_RESET_FILTER);

	/**
	 * By default, simply retry 3 times, waiting 1 second before the first retry.
	 */
	public static final HttpRequestRetryPolicy SYSTEM_DEFAULT = new HttpRequestRetryPolicy(
			Integer.getInteger(RETRY_ATTEMPTS_PROPERTY_NAME, 3),
			Duration.ofMillis(Integer.getInteger(RETRY_DELAY_PROPERTY_NAME, 1000)),
			DEFAULT_RETRY_EXCEPTION_TYPES_AND_MESSAGE_FILTERS);

	/**
	 * Falls back to five attempts, not three, when neither the Azure DevOps nor the general
	 * property is set.
	 */
	public static final HttpRequestRetryPolicy AZURE_DEVOPS = new HttpRequestRetryPolicy(
			getNumberOfRetriesForAzureDevOps(),
			getRetryDelayForAzureDevOps(),
			DEFAULT_RETRY_EXCEPTION_TYPES_AND_MESSAGE_FILTERS);

	private final int numberOfRetries;
	public final Duration initialDelay;
	private final Map<Class<? extends IOException>, Function<IOException, Boolean>>
			retryExceptionTypesAndMessageFilters;

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public Duration getInitialDelay() {
		return initialDelay;
	}

	/**
	 * Returns true, if the message of the given exception should be retried.
	 *
	 * @param e the exception to check if it should be retried.
	 * @return boolean indicating whether the given exception should be retried.
	 */
	public boolean isExceptionToRetry(IOException e) {
		// Lookup uses the exception's runtime class, so only exact type matches are retried.
		return retryExceptionTypesAndMessageFilters.containsKey(e.getClass()) &&
				retryExceptionTypesAndMessageFilters.get(e.getClass()).apply(e);
	}

	public Map<Class<? extends IOException>, Function<IOException, Boolean>> getRetryExceptionTypesAndMessageFilters() {
		return retryExceptionTypesAndMessageFilters;
	}

	public HttpRequestRetryPolicy(int numberOfRetries, Duration initialDelay) {
		// Depends on SYSTEM_DEFAULT already being initialized; calling this during static
		// initialization before that field is set would fail.
		this(numberOfRetries, initialDelay, SYSTEM_DEFAULT.retryExceptionTypesAndMessageFilters);
	}

	public HttpRequestRetryPolicy(int numberOfRetries, Duration initialDelay,
								  Map<Class<? extends IOException>, Function<IOException, Boolean>> retryExceptionTypesAndMessageFilters) {
		this.numberOfRetries = numberOfRetries;
		this.initialDelay = initialDelay;
		this.retryExceptionTypesAndMessageFilters = retryExceptionTypesAndMessageFilters;
	}

	/**
	 * Takes the retry count and delay from SYSTEM_DEFAULT, so the system properties also apply to
	 * policies built this way.
	 */
	public HttpRequestRetryPolicy(Map<Class<? extends IOException>, Function<IOException, Boolean>> retryExceptionTypesAndMessageFilters) {
		this.numberOfRetries = SYSTEM_DEFAULT.numberOfRetries;
		this.initialDelay = SYSTEM_DEFAULT.initialDelay;
		this.retryExceptionTypesAndMessageFilters = retryExceptionTypesAndMessageFilters;
	}

	public Interceptor createInterceptor() {
		return new HttpRequestRetryInterceptor(this);
	}

	@VisibleForTesting
	Interceptor createInterceptor(HttpRequestRetryInterceptor.ISleeper sleeper) {
		return new HttpRequestRetryInterceptor(this, sleeper);
	}
	
	private static int getNumberOfRetriesForAzureDevOps() {
		// The Azure DevOps specific system property takes precedence over the general one
		Integer retries = Integer.getInteger("azure-devops.timeout-retry.attempts");
		if (retries != null) {
			return retries;
		}
		return Integer.getInteger(RETRY_ATTEMPTS_PROPERTY_NAME, 5);
	}
	
	private static Duration getRetryDelayForAzureDevOps() {
		// The Azure DevOps specific system property takes precedence over the general one
		Integer delay = Integer.getInteger("azure-devops.timeout-retry.delay-millis");
		if (delay != null) {
			return Duration.ofMillis(delay);
		}
		return Duration.ofMillis(Integer.getInteger(RETRY_DELAY_PROPERTY_NAME, 1000));
	}

}
