package com.melnevo.core.rest.client.retry;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.date.DurationUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An interceptor of OkHttp calls that retries specific errors a given number of times.
 */
class HttpRequestRetryInterceptor implements Interceptor {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int EXPONENTIAL_BACKOFF_FACTOR = 2;

	/**
	 * Exponential backoff can lead to very large wait periods. Use this duration to cap the sleep time.
	 */
	private static final Duration MAX_SLEEP_TIME = Duration.ofHours(6);

	private final HttpRequestRetryPolicy retryPolicy;
	private final ISleeper sleeper;

	HttpRequestRetryInterceptor(HttpRequestRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		this.sleeper = this::defaultSleep;
	}

	HttpRequestRetryInterceptor(HttpRequestRetryPolicy retryPolicy, ISleeper sleeper) {
		this.retryPolicy = retryPolicy;
		this.sleeper = sleeper;
	}

	@Override
	public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
		Request request = chain.request();
		try {
			return chain.proceed(request);
		} catch (IOException e) {
			// Zero retries or a non-retryable exception rethrows the original exception unchanged,
			// without logging.
			if (retryPolicy.getNumberOfRetries() == 0 || !retryPolicy.isExceptionToRetry(e)) {
				throw e;
			}

			LOGGER.warn(
					"API request {} suffered a connection failure. Will retry {} times.",
					request.url(), retryPolicy.getNumberOfRetries(), e);

			return retryRequestWithExponentialBackoff(chain, request);
		}
	}

	/**
	 * Retries the request a given number of times, increasing the wait time exponentially. Retries only if the
	 * exception is one to retry according to the {@link #retryPolicy}. Throws a {@link IOException} if the request
	 * failed even after retrying the request for {@code retryPolicy.getNumberOfRetries()} times.
	 * <p>
	 * Each wait time is of length {@code retryPolicy.getInitialDelay() * (EXPONENTIAL_BACKOFF_FACTOR ^ retryCount)}
	 * (capped at {@link #MAX_SLEEP_TIME}) where {@code retryCount} is the current try.
	 */
	private Response retryRequestWithExponentialBackoff(Chain chain, Request request) throws IOException {
		IOException lastCaughtException = null;

		for (int i = 0; i < retryPolicy.getNumberOfRetries(); i++) {
			// With an initial delay of 1 s the waits are 1 s, 2 s, 4 s for i = 0, 1, 2; the cap
			// below bounds very large products.
			Duration waitDuration = retryPolicy.getInitialDelay().multipliedBy((long) Math.pow(EXPONENTIAL_BACKOFF_FACTOR, i));
			if (waitDuration.compareTo(MAX_SLEEP_TIME) > 0) {
				LOGGER.warn(
						"Refusing to sleep for " + DurationUtils.formatDurationHumanReadable(waitDuration) +
								" which is longer than the maximum sleep time of " + DurationUtils.formatDurationHumanReadable(MAX_SLEEP_TIME));
				// The wait is clamped rather than the retry being skipped, so every retry still
				// happens.
				waitDuration = MAX_SLEEP_TIME;
			}

			LOGGER.warn("Waiting for " + DurationUtils.formatDurationHumanReadable(waitDuration) + " before retrying request");

			sleeper.sleep(waitDuration);
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException("Interrupted while waiting to retry request " + request.url());
			}

			try {
				return chain.proceed(request);
			} catch (IOException e) {
				// A non-retryable failure during a retry aborts immediately with that exception
				// instead of using up the remaining attempts.
				if (!retryPolicy.isExceptionToRetry(e)) {
					throw e;
				}

				lastCaughtException = e;
				int retryNumber = i + 1;
				LOGGER.warn(
						"API request {} suffered a connection failure (again) during retry #{}. Will retry {} more times.",
						request.url(), retryNumber, retryPolicy.getNumberOfRetries() - retryNumber, e);
			}
		}

		// Reached only when every retry failed with a retryable exception; the last one is kept as
		// the cause.
		throw new IOException(
				"Connection problems even after retries: Failed to complete request " + request.url() + " even after " +
						retryPolicy.getNumberOfRetries() + " retries", lastCaughtException);
	}

	private void defaultSleep(Duration duration) {
		try {
			Thread.sleep(duration.toMillis());
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that the caller stops retrying.
			Thread.currentThread().interrupt();
			LOGGER.error("Retry thread was unexpectedly interrupted. Not retrying", e);
		}

	}

	@FunctionalInterface
	@VisibleForTesting
	interface ISleeper {
		void sleep(Duration duration);
	}
}
