package com.melnevo.index.issues.jira.client;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;

/**
 * Implements rate limiting functionality that makes sure that multiple threads will back off if any thread encounters
 * 429 or a similar status.
 */
public class RateLimiter {

	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

	/** Maximum number of HTTP calls that may be executed in parallel. */
	private static final int MAX_PARALLEL_CALLS = 4;
	private static final long TIMEOUT_MINUTES = 10;
	/** Maximum number of milliseconds to wait until repeating a call after the first 429 has been received. */
	private static final long MAX_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);
	/** Number of milliseconds to wait until repeating a call after the first 429 has been received. */
	private static final long INITIAL_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);
	private static final int STATUS_CODE_TOO_MANY_REQUESTS = 429;

	/**
	 * Fairness keeps permits in arrival order so a long queue cannot starve early callers.
	 */
	private final Semaphore semaphore = new Semaphore(MAX_PARALLEL_CALLS, true);

	/**
	 * The earliest point of time when the next HTTP call is allowed to be executed.
	 *
	 * <p>
	 * Initially {@link Instant#MIN}, so that the first call is always allowed.
	 */
	private volatile Instant nextCallAllowed = Instant.MIN;

	private final Object lock = new Object();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Executes an HTTP call. At most {@value RateLimiter#MAX_PARALLEL_CALLS} calls are executed in parallel; further
	 * calls wait for a free permit.
	 *
	 * <p>
	 * If the server responds with status code 429 or 503, all calls are delayed. The delay is taken from the
	 * "Retry-After" header if present, otherwise a delay of {@value RateLimiter#INITIAL_RETRY_DELAY_MILLIS} ms plus a
	 * random jitter is used. Calls made before the next allowed instant are not executed but rescheduled.
	 *
	 * @param httpClient  the client used to execute the call.
	 * @param uri         the uri to call.
	 * @param httpCommand the http command to perform.
	 * @throws IOException                   if communication with Jira fails.
	 * @throws RescheduleRequestedException if the HTTP call was not executed due to not being allowed yet by the retry parameters.
	 * @throws RateLimiterException          if interrupted or a timeout occurred while waiting for a free semaphore permit.
	 */
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri, HttpCommand httpCommand)
			throws IOException, RescheduleRequestedException {
		// Checked before taking a permit, so a backed-off caller fails fast with a reschedule
		// instead of occupying one of the parallel slots while waiting.
		if (Instant.now().isBefore(nextCallAllowed)) {
			LOGGER.debug(
					"HTTP call is not executed as the next allowed call is at {} which is later than the current instant {}.",
					nextCallAllowed.toString(), Instant.now().toString());
			throw new RescheduleRequestedException(nextCallAllowed);
		}
		try {
			// Fair semaphore, so waiting callers get permits in arrival order; at most
			// MAX_PARALLEL_CALLS calls run at once.
			boolean acquireSuccessful = semaphore.tryAcquire(TIMEOUT_MINUTES, java.util.concurrent.TimeUnit.MINUTES);
			if (!acquireSuccessful) {
				throw new RateLimiterException("Timeout while waiting to acquire semaphore");
			}
		} catch (InterruptedException e) {
			throw new RateLimiterException("Interrupted while waiting to acquire semaphore", e);
		}

		// The permit is released even when the call throws, including on a reschedule, so a 429
		// never leaks a slot.
		try {
			Instant allowed = nextCallAllowed;
			if (Instant.now().isBefore(allowed)) {
				throw new RescheduleRequestedException(allowed);
			}
			return executeCall(httpClient, uri, httpCommand);
		} finally {
			semaphore.release();
		}
	}

	private CloseableHttpResponse executeCall(CloseableHttpClient httpClient, URI uri, HttpCommand httpCommand)
			throws IOException, RescheduleRequestedException {
		CloseableHttpResponse httpResponse = httpCommand.execute(httpClient, uri);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == STATUS_CODE_TOO_MANY_REQUESTS || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
			/*
			 * Both 429 and 503 are handled in the same way.
			 */
			long retryDelayMillis = getRetryDelayMillis(httpResponse);
			// The throttled response is closed here because it is never returned to the caller.
			HttpClientUtils.closeQuietly(httpResponse);
			// Shifts the allowed instant for all threads sharing this limiter, not just the
			// current one.
			updateRetryParameters(retryDelayMillis);
			LOGGER.debug(
					"HTTP call was executed, the server responded with status code {}. The next retry is allowed in {} milliseconds. According to our parsing this is at {}.",
					statusCode, retryDelayMillis, nextCallAllowed.toString());
			throw new RescheduleRequestedException(nextCallAllowed);
		}
		return httpResponse;
	}

	/**
	 * Updates the delays such that all calls will retry only after the passed amount of milliseconds.
	 *
	 * @param retryDelayMillis number of milliseconds until the next retry is allowed
	 */
	private void updateRetryParameters(Long retryDelayMillis) {
		// The read-compare-write must be atomic, or two threads could both see an old value and
		// the shorter delay could win.
		synchronized (lock) {
			/*
			 * Only move the next allowed call further into the future, so that a shorter delay received by another
			 * thread does not override a longer one.
			 */
			Instant localThreadNextCallAllowed = Instant.now().plus(retryDelayMillis, ChronoUnit.MILLIS);
			if (localThreadNextCallAllowed.isAfter(nextCallAllowed)) {
				nextCallAllowed = localThreadNextCallAllowed;
			}
		}
	}

	/**
	 * Evaluates the Retry-After header of the response (in seconds) and returns a corresponding retry delay in
	 * milliseconds. If no header is present or it does not contain a positive value, the retry delays defined by this
	 * class are used.
	 *
	 * @param httpResponse the HTTP response.
	 * @return appropriate delay in milliseconds for the next HTTP call for the received response.
	 */
	private static long getRetryDelayMillis(CloseableHttpResponse httpResponse) {
		if (httpResponse.containsHeader(RETRY_AFTER_HEADER_NAME)) {
			// Both the delay-seconds and the HTTP-date form of the header are parsed; an unparsable
			// value falls through to the default delay.
			String retryAfter = httpResponse.getFirstHeader(RETRY_AFTER_HEADER_NAME).getValue();
			long delayInSeconds;
			try {
				delayInSeconds = Long.parseLong(retryAfter);
			} catch (NumberFormatException e) {
				Date retryDate = DateUtils.parseDate(retryAfter);
				delayInSeconds = retryDate == null ? 0
						: ChronoUnit.SECONDS.between(Instant.now(), retryDate.toInstant());
			}
			LOGGER.debug("HTTP call was executed, the server responded with too many requests. "
							+ "The next retry according to the header is allowed in {} seconds for the corresponding header: {}",
					delayInSeconds, httpResponse.getFirstHeader(RETRY_AFTER_HEADER_NAME).toString());

			// Zero or negative values fall through to the default delay, so the limiter never sets
			// a past instant from the header.
			if (delayInSeconds > 0) {
				return delayInSeconds * 1000;
			}
		}
		// Base plus a jittered copy of the base, giving 8.5 to 11.5 seconds for a 5 second base;
		// the jitter is not centred on the base.
		long nextRetryDelay = INITIAL_RETRY_DELAY_MILLIS + withRandomJitter(INITIAL_RETRY_DELAY_MILLIS);
		// The cap only matters if the base or jitter is raised; the 30 second cap is not applied
		// to header-supplied delays.
		return Math.min(nextRetryDelay, MAX_RETRY_DELAY_MILLIS);
	}

	/**
	 * Applies a random jitter of up to 30% to the retry delay such that no peaks will appear if multiple clients are
	 * retrying at the same point of time. The result is between 70% and 130% of the given delay.
	 *
	 * @param retryDelayMillis the delay without jitter
	 * @return the delay with a random jitter up to +/- 30% of the delay
	 */
	private static long withRandomJitter(long retryDelayMillis) {
		// Uniform factor in [0.7, 1.3).
		double randomJitter = 0.7 + Math.random() * 0.6;
		return (long) (retryDelayMillis * randomJitter);
	}

}
