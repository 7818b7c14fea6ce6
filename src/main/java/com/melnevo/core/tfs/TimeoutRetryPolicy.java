package com.melnevo.core.tfs;

import com.google.common.annotations.VisibleForTesting;
import org.solmerio.engine.index.core.annotations.StepParameter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Defines a policy for dealing with request timeouts.
 */
public class TimeoutRetryPolicy {

	/**
	 * Default timeout retry behaviour, configurable via system properties.
	 */
	public static final TimeoutRetryPolicy SYSTEM_DEFAULT =
			new TimeoutRetryPolicy(Integer.getInteger("azure-devops.timeout-retry.attempts", 5),
					Duration.ofMillis(Integer.getInteger("azure-devops.timeout-retry.delay-millis", 1000)));

	/** The number of retries before failing */
	public final int numberOfRetries;
	/** The initial delay between retries. Each following retry will double the delay. */
	public final Duration initialDelay;

	/**
	 * Creates a new {@link TimeoutRetryPolicy}.
	 *
	 * @param numberOfRetries The number of retries before failing.
	 * @param initialDelay    The initial delay between retries. Each following retry will double the delay.
	 */
	public TimeoutRetryPolicy(int numberOfRetries, Duration initialDelay) {
		this.numberOfRetries = numberOfRetries;
		this.initialDelay = initialDelay;
	}

	/**
	 * Step parameters for controlling the timeout retry behaviour
	 */
	public static class StepParameters {

		private static final String TIMEOUT_RETRY_PARAMETER = "timeout-retry";
		private static final String TIMEOUT_RETRY_DELAY_PARAMETER = "timeout-retry-delay";

		@VisibleForTesting
		static void addStepParametersForTesting(ListMap<String, Object> parameters, TimeoutRetryPolicy retryPolicy) {
			parameters.add(TIMEOUT_RETRY_PARAMETER, retryPolicy.numberOfRetries);
			parameters.add(TIMEOUT_RETRY_DELAY_PARAMETER, retryPolicy.initialDelay.toMillis());
		}

		@StepParameter(value = TIMEOUT_RETRY_PARAMETER, optional = true)
		private int numberOfTimeoutRetries = -1;

		@StepParameter(value = TIMEOUT_RETRY_DELAY_PARAMETER, optional = true)
		private long initialRetryDelayInMillis = -1;

		/** Returns the configured {@link TimeoutRetryPolicy}. If parameters are missing use the system default. */
		public TimeoutRetryPolicy createRetryPolicy() {
			// If either parameter is unset, both fall back to the system default. A configured
			// count without a delay is ignored.
			if (this.numberOfTimeoutRetries < 0 || initialRetryDelayInMillis < 0) {
				return TimeoutRetryPolicy.SYSTEM_DEFAULT;
			}
			return new TimeoutRetryPolicy(this.numberOfTimeoutRetries,
					Duration.ofMillis(initialRetryDelayInMillis));
		}

	}

	/** Creates an OKHTTP3 interceptor for the provided back-off policy */
	public Interceptor createInterceptor() {
		return new TimeoutRetryInterceptor(this);
	}

	@VisibleForTesting
	Interceptor createInterceptor(ISleeper sleeper) {
		return new TimeoutRetryInterceptor(this, sleeper);
	}

	/**
	 * An {@link Interceptor} that retries requests that timed out with exponential delay.
	 */
	private static class TimeoutRetryInterceptor implements Interceptor {

		private static final Logger LOGGER = LogManager.getLogger();
		/**
		 * The delay for retry n is initialDelay * 2^n. With a 1000 ms delay and 5 retries, the
		 * waits are 1, 2, 4, 8 and 16 seconds.
		 */
		private static final int EXPONENTIAL_BACKOFF_FACTOR = 2;
		/** Makes sure the thread will not sleep forever in case of bad configuration. */
		private static final Duration MAX_SLEEP_TIME = Duration.ofHours(6);


		private final TimeoutRetryPolicy retryPolicy;
		private final ISleeper sleeper;

		/** created by {@link #createInterceptor} */
		private TimeoutRetryInterceptor(TimeoutRetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
			this.sleeper = this::defaultSleep;
		}

		/** Used for testing without sleeping */
		private TimeoutRetryInterceptor(TimeoutRetryPolicy retryPolicy, ISleeper sleeper) {
			this.retryPolicy = retryPolicy;
			this.sleeper = sleeper;
		}

		@Override
		public @NonNull Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			try {
				return chain.proceed(request);
			} catch (SocketTimeoutException e) {
				// With zero retries, the original timeout is rethrown unchanged instead of being
				// wrapped in an IOException.
				if (retryPolicy.numberOfRetries == 0) {
					throw e;
				}
				LOGGER.warn(
						"TFS API request " + request.url() + " timed out. Will retry " + retryPolicy.numberOfRetries
								+ " times", e);

				return retryRequestWithExponentialBackoff(chain, request);
			}
		}

		/**
		 * Retries the provided request the number of retries indicated in {@link TimeoutRetryPolicy}. Exponentially
		 * increases sleep time, capped at {@link #MAX_SLEEP_TIME}.
		 */
		private Response retryRequestWithExponentialBackoff(Chain chain, Request request) throws IOException {
			// This stays null only when numberOfRetries is not positive. A negative count would
			// skip the loop and throw with no cause.
			SocketTimeoutException lastCaughtException = null;
			for (int retryNumber = 0; retryNumber < retryPolicy.numberOfRetries; retryNumber++) {
				// Math.pow returns a double and is cast to long. For large retry numbers
				// multipliedBy can overflow and throw ArithmeticException before the cap below
				// applies.
				Duration waitDuration =
						retryPolicy.initialDelay.multipliedBy((long) Math.pow(EXPONENTIAL_BACKOFF_FACTOR, retryNumber));
				// Caps a single wait at six hours, so a large initial delay or a high retry count
				// cannot block the thread indefinitely.
				if (waitDuration.compareTo(MAX_SLEEP_TIME) > 0) {
					LOGGER.warn("Refusing to sleep for " + DurationUtils.formatDurationHumanReadable(waitDuration)
							+ " which is longer than the maximum sleep time of "
							+ DurationUtils.formatDurationHumanReadable(MAX_SLEEP_TIME));
					waitDuration = MAX_SLEEP_TIME;
				}
				LOGGER.warn("Waiting for " + DurationUtils.formatDurationHumanReadable(waitDuration)
						+ " before retrying request");
				sleeper.sleep(waitDuration);
				try {
					// Only SocketTimeoutException triggers another attempt. Any other IOException
					// from the retry propagates at once.
					return chain.proceed(request);
				} catch (SocketTimeoutException e) {
					lastCaughtException = e;
					LOGGER.warn(
							"TFS API request " + request.url() + " timed out again during retry #" + (retryNumber + 1),
							e);
				}
			}
			// Wraps the last timeout as the cause, so callers see an IOException rather than a
			// SocketTimeoutException.
			throw new IOException("Failed to complete request " + request.url() + " even after "
					+ retryPolicy.numberOfRetries + " retries", lastCaughtException);
		}

		private void defaultSleep(Duration duration) {
			try {
				// The interrupt is logged and the thread's interrupt flag is restored, so the
				// retry goes ahead early and callers can still observe the interruption.
				Thread.sleep(duration.toMillis());
			} catch (InterruptedException e) {
				LOGGER.error("Retry thread was unexpectedly interrupted. Retrying early", e);
				Thread.currentThread().interrupt();
			}
		}

	}

	/** Indirection for thread sleeping to allow testing without actually sleeping. */
	@FunctionalInterface
	@VisibleForTesting
	interface ISleeper {

		void sleep(Duration duration);

	}
}
