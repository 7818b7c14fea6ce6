package com.melnevo.core.rest.scheduling;

import com.melnevo.core.rest.RestClientUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.NonNull;
import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A scheduler for HTTP requests that respects rate limiting responses (HTTP 429 and 503) from the server as well as a
 * maximum of {@link #MAX_PARALLEL_CALLS parallel requests} to ease the load on the server.
 * <p>
 * This implementation is thread-safe.
 */
public class HttpRequestRateLimiter implements IHttpRequestScheduler {

	/**
	 * The name of the HTTP header in which the server might send the time to wait until the next call in seconds when
	 * a failed response is sent with status code 503 or 429.
	 */
	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

	/** The maximum number of parallel calls to the server. */
	private static final int MAX_PARALLEL_CALLS = 4;
	/** Time to sleep between checks whether the next call is allowed. */
	private static final long SLEEP_TIME_MILLIS = 1_000L;
	/** The maximum time to keep retrying a request before we assume it failed permanently. */
	private static final long TIMEOUT_MINUTES = 10;

	/** The maximum time between retries if the server does not provide a retry time. */
	private static final long MAX_RETRY_DELAY_MILLIS = 30_000;

	/** The initial time to wait until retry when the server does not provide a retry time. */
	private static final long INITIAL_RETRY_DELAY_MILLIS = 5_000;

	/** The HTTP status code sent by the server when it rate limits the client. */
	private static final int STATUS_CODE_TOO_MANY_REQUESTS = 429;

	/** The HTTP status code sent by the server when it is temporarily not reachable. */
	private static final int STATUS_CODE_SERVICE_UNAVAILABLE = 503;

	/** The server url to send the requests to. */
	public final String serverUrl;

	/** Semaphore to keep track of the number of parallel requests. */
	private final Semaphore semaphore = new Semaphore(MAX_PARALLEL_CALLS, true);

	/**
	 * Last delay we had to wait for a response with HTTP status 429 or 503. Used for heuristics when no
	 * {@link #RETRY_AFTER_HEADER_NAME retry-after header} has been sent in the response.
	 * <p>
	 * Synchronized because it must only be updated by one thread at a time (updates are also only necessary/allowed if
	 * {@link #nextCallAllowed} changes).
	 *
	 * @see #updateRetryParameters(long)
	 */
	private volatile long lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;

	/**
	 * The next point in time, calling the server is tried again. The purpose is be able to have all threads that wait
	 * for the next allowed query time check the same time. Also removes the problem of trying to query the server in the
	 * blocking phase after the next needed call time.
	 */
	private volatile LocalDateTime nextCallAllowed = LocalDateTime.MIN;

	/** Lock object for synchronized access on {@link #lastRetryDelayMillis} and {@link #nextCallAllowed}. */
	private final Object lock = new Object();

	/**
	 * @param serverUrl
	 * 		the server URL to send requests to through this scheduler
	 */
	public HttpRequestRateLimiter(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@NonNull
	@Override
	public <T> T schedule(Call<T> serviceCall) throws ServiceCallException {
		try {
			// The fair semaphore bounds parallel calls to MAX_PARALLEL_CALLS per limiter and
			// serves waiting threads in arrival order.
			boolean acquireSuccessful = semaphore.tryAcquire(TIMEOUT_MINUTES, TimeUnit.MINUTES);
			if (!acquireSuccessful) {
				throw new RequestSchedulerException("Timeout while waiting to acquire semaphore");
			}
		} catch (InterruptedException e) {
			throw new RequestSchedulerException("Interrupted while waiting to acquire semaphore", e);
		}

		// The permit is held across every retry and released in finally on both success and
		// failure.
		try {
			Response<T> response = executeCallWithExponentialBackoff(serviceCall);
			// A successful response with an empty body is also reported as an error, which upholds
			// the NonNull contract.
			if (!response.isSuccessful() || response.body() == null) {
				throw createErrorFromUnsuccessfulResponse(response);
			}
			return response.body();
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Executes the given {@link Call} and retries it using exponential backoff in case rate limiting or server
	 * unavailability errors occur.
	 *
	 * @return the HTTP response of the {@link Call}
	 * @throws ServiceCallException
	 * 		if the call is still rate limited or unavailable after giving up on further retries
	 */
	private <T> Response<T> executeCallWithExponentialBackoff(Call<T> serviceCall) throws ServiceCallException {
		// The timeout covers only retrying; time spent waiting for the semaphore comes on top, so
		// one call can block for up to about twenty minutes.
		LocalDateTime timeout = LocalDateTime.now().plusMinutes(TIMEOUT_MINUTES);
		do {
			waitUntilNextCallIsAllowed();
			Response<T> httpResponse = RestClientUtils.executeRaw(serviceCall);
			int statusCode = httpResponse.code();
			if (statusCode == STATUS_CODE_TOO_MANY_REQUESTS || statusCode == STATUS_CODE_SERVICE_UNAVAILABLE) {
				// lastRetryDelayMillis is read here without the lock; it is volatile, so the latest
				// stored delay is seen.
				updateRetryParameters(getRetryDelayMillis(httpResponse, lastRetryDelayMillis));
				// A retrofit Call can be executed only once, so each retry needs a fresh clone.
				serviceCall = serviceCall.clone();
			} else {
				// Any status other than 429 or 503, including other errors, ends the retries and
				// resets the heuristic delay for all threads.
				resetRetryDelay();
				return httpResponse;
			}
		} while (LocalDateTime.now().isBefore(timeout));
		throw new RequestSchedulerException(
				"Timeout after waiting for access to rate limited resource " + serviceCall.request().url().host() + " for " + TIMEOUT_MINUTES + " minutes.");
	}

	/**
	 * Resets {@link #lastRetryDelayMillis} to {@link #INITIAL_RETRY_DELAY_MILLIS}.
	 */
	private void resetRetryDelay() {
		synchronized (lock) {
			lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;
		}
	}

	/**
	 * Updates the parameters that influence the pacing of the calls with retries when rate limiting or server
	 * unavailability errors occur.
	 *
	 * @param retryDelayMillis
	 * 		how long to wait until the next retry
	 */
	private void updateRetryParameters(long retryDelayMillis) {
		synchronized (lock) {
			// Several threads that are rate limited at once keep the latest end time, so a shorter
			// delay never cuts another thread's wait short.
			LocalDateTime localThreadNextCallAllowed = LocalDateTime.now().plus(retryDelayMillis, ChronoUnit.MILLIS);
			// Use server retry duration only if it ends later than other waiting threads.
			if (localThreadNextCallAllowed.isAfter(nextCallAllowed)) {
				lastRetryDelayMillis = retryDelayMillis;
				nextCallAllowed = localThreadNextCallAllowed;
			}
		}
	}

	/**
	 * Waits in this thread until the next call is allowed according to local clock and data received from server
	 * responses.
	 *
	 * @throws RequestSchedulerException
	 * 		if the thread was interrupted while waiting
	 */
	private void waitUntilNextCallIsAllowed() throws RequestSchedulerException {
		LocalDateTime now = LocalDateTime.now();
		// nextCallAllowed is read without the lock; it is volatile, so an update by another thread
		// is seen at the next poll, at most a second later.
		while (now.isBefore(nextCallAllowed)) {
			try {
				Thread.sleep(SLEEP_TIME_MILLIS);
			} catch (InterruptedException e) {
				throw new RequestSchedulerException("Interrupted while waiting to retry HTTP request", e);
			}
			now = LocalDateTime.now();
		}
	}

	/**
	 * Retrieves the value provided in the {@value #RETRY_AFTER_HEADER_NAME} header of the server response. If this
	 * header is not present in the response or is not positive, a heuristic is used instead to obtain a value.
	 *
	 * @return the milliseconds to wait until the next retry
	 */
	private static long getRetryDelayMillis(Response<?> httpResponse, long lastRetryDelayMillis) {
		Optional<String> retryAfter = httpResponse.headers().values(RETRY_AFTER_HEADER_NAME).stream().findFirst();
		if (retryAfter.isPresent()) {
			// Delays are given in seconds or as an HTTP-date; any other value falls back to the
			// heuristic below.
			Optional<Duration> delay = com.melnevo.core.rest.client.HttpRequestRateLimiter
					.parseRetryAfterDelay(retryAfter.get(), Instant.now());
			if (delay.isPresent()) {
				return delay.get().toMillis();
			}
		}
		// Each step adds 70% to 130% of the last delay: from 5000 ms the next delay is 8500 to
		// 11500 ms, capped at 30000 ms.
		long nextRetryDelay = lastRetryDelayMillis + withRandomJitter(lastRetryDelayMillis);
		return Math.min(nextRetryDelay, MAX_RETRY_DELAY_MILLIS);
	}

	/**
	 * Returns a random value between 70% and 130% of the given delay, so that multiple clients hitting rate limits at
	 * the same time will not be synchronized.
	 */
	private static long withRandomJitter(long retryDelayMillis) {
		// Math.random() is in [0, 1), so the factor lies in [0.7, 1.3).
		double randomJitter = 0.7 + Math.random() * 0.6;
		return (long) (retryDelayMillis * randomJitter);
	}

	/**
	 * Unpacks the message from a given unsuccessful response and creates the corresponding {@link ServiceCallException}.
	 *
	 * @return the created exception
	 */
	private static <T> ServiceCallException createErrorFromUnsuccessfulResponse(Response<T> response) {
		// errorBody() may be null; the NullPointerException it causes is caught so that a message
		// without a body is still produced.
		try (ResponseBody errorBody = response.errorBody()) {
			return new ServiceCallException("Server responded with error " + response.code() + ": " + errorBody.string());
		} catch (IOException | NullPointerException e) {
			return new ServiceCallException("Server responded with error " + response.code() + ": (no message available).", e);
		}
	}
}
