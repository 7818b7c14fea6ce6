package com.melnevo.core.rest.client.scheduling;

import com.melnevo.core.rest.client.RestClientUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * An HttpRequestScheduler that limits the allowed request rate to avoid running into 429 (TooManyRequests) and 503
 * (ServiceUnavailable) responses. If the remote server responds with either response code, an
 * exponential backoff strategy is applied before attempting a retry.
 * <p>
 * It first checks if the Retry-After header has any information on how much longer the request should be
 * delayed. If it is not set, exponential backoff is used with a random jitter (see methods below for more details).
 * <p>
 * The maximum number of parallel requests per server is limited to {@link #MAX_PARALLEL_CALLS}.
 */
public class HttpRequestRateLimiter implements IHttpRequestScheduler {

	/**
	 * Key the instance was created for; HttpRequestSchedulers always passes it with a trailing
	 * slash.
	 */
	public final String serverUrl;

	/** Key for header of retry-after information. */
	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

	/** Maximum number of parallel requests per server. */
	private static final int MAX_PARALLEL_CALLS = 4;

	/**
	 * Interval in which the time for the next allowed call is checked while waiting, in
	 * {@link TimeUnit#MILLISECONDS}.
	 */
	private static final long SLEEP_TIME_MILLIS = TimeUnit.SECONDS.toMillis(1);

	/** Time out after which requests will fail by throwing a {@link RequestSchedulerException}. */
	private static final long TIMEOUT_MINUTES = 10;

	/**
	 * The maximum delay that will be applied if exponential back-off is used in
	 * {@link #getRetryDelayMillis(Response, long)}.
	 */
	private static final long MAX_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);

	/**
	 * The initial delay that will be applied in {@link #getRetryDelayMillis(Response, long)} if exponential back-off
	 * is used.
	 */
	private static final long INITIAL_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

	private static final int STATUS_CODE_TOO_MANY_REQUESTS = 429;
	private static final int STATUS_CODE_SERVICE_UNAVAILABLE = 503;

	/** Limits the number of parallel calls to avoid 429 (TooManyRequests) and other similar responses. */
	private final Semaphore semaphore = new Semaphore(MAX_PARALLEL_CALLS, true);

	/**
	 * While the exponential back-off algorithm is running, this holds the delay in millis that was calculated for the
	 * previous retry to calculate the new delay from.
	 */
	private volatile long lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;

	/** Earliest time at which the next request will be retried. */
	private volatile LocalDateTime nextCallAllowed = LocalDateTime.MIN;
	/**
	 * Guards the retry delay and next allowed time, which are shared by all threads using this
	 * instance.
	 */
	private final Object lock = new Object();

	/** Create an instance for all requests the given server. */
	public HttpRequestRateLimiter(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public <T> Optional<T> schedule(Call<T> serviceCall) throws ServiceCallException {
		// Acquired before the try so that release in finally runs only after a successful acquire;
		// a timeout or interrupt throws without taking a permit.
		tryAcquireSemaphore();
		try {
			Response<T> response = executeCallWithExponentialBackoff(serviceCall);
			if (!response.isSuccessful()) {
				throw createErrorFromUnsuccessfulResponse(response);
			}
			// A successful response with no body yields an empty Optional rather than an error.
			return Optional.ofNullable(response.body());
		} finally {
			semaphore.release();
		}
	}

	@Override
	public synchronized Interceptor getInterceptor() {
		// The permit taken here is released in performCallWithExponentialBackoff, so the two must
		// stay paired; the ServiceCallException is wrapped because the interceptor may only throw
		// IOException.
		return chain -> {
			try {
				tryAcquireSemaphore();
				return performCallWithExponentialBackoff(chain);
			} catch (ServiceCallException e) {
				throw new IOException(
						"Could not perform rate-limited request " + chain.request().url() + ". Error message:\n" +
						e.getMessage(), e);
			}
		};
	}

	private okhttp3.@NonNull Response performCallWithExponentialBackoff(Interceptor.Chain chain)
			throws ServiceCallException, IOException {
		try {
			okhttp3.Response response = executeCallWithExponentialBackoff(chain);
			// Unlike schedule, a successful response without a body is treated as an error here.
			if (response.isSuccessful() && response.body() != null) {
				return response;
			} else {
				throw createErrorFromUnsuccessfulResponse(response);
			}
		} finally {
			semaphore.release();
		}
	}

	private void tryAcquireSemaphore() throws RequestSchedulerException {
		try {
			boolean acquireSuccessful = semaphore.tryAcquire(TIMEOUT_MINUTES, TimeUnit.MINUTES);
			if (!acquireSuccessful) {
				throw new RequestSchedulerException("Timeout while waiting to acquire semaphore");
			}
		} catch (InterruptedException e) {
			throw new RequestSchedulerException("Interrupted while waiting to acquire semaphore", e);
		}
	}

	/**
	 * Execute the request with an exponential backoff strategy. This will retry the request as long as it fails due to
	 * too many requests (429) or service unavailable (503).
	 */
	private okhttp3.Response executeCallWithExponentialBackoff(Interceptor.Chain chain)
			throws ServiceCallException, IOException {
		// The ten-minute deadline is checked only after an attempt, so at least one request is
		// always sent, and a long wait can overrun it.
		LocalDateTime timeout = LocalDateTime.now().plusMinutes(TIMEOUT_MINUTES);
		do {
			waitUntilNextCallIsAllowed();
			okhttp3.Response httpResponse = chain.proceed(chain.request());

			int statusCode = httpResponse.code();
			if (statusCode == STATUS_CODE_TOO_MANY_REQUESTS || statusCode == STATUS_CODE_SERVICE_UNAVAILABLE) {
				// We only have to retry for those error codes.
				updateRetryParameters(getRetryDelayMillis(httpResponse, lastRetryDelayMillis));
				// The rejected response is closed before retrying so its connection is released.
				httpResponse.close();
			} else {
				// Success or non-relevant error code.
				resetRetryDelay();
				return httpResponse;
			}

		} while (LocalDateTime.now().isBefore(timeout));

		// Reached only when the last attempt still got 429 or 503 after the deadline.
		throw new RequestSchedulerException(
				"Timeout after waiting for access to rate limited resource " + chain.request().url().host() +
				" for " + TIMEOUT_MINUTES + " minutes.");
	}

	/**
	 * Execute the request with an exponential backoff strategy. This will retry the request as long as it fails due to
	 * too many requests (429) or service unavailable (503).
	 */
	private <T> Response<T> executeCallWithExponentialBackoff(Call<T> serviceCall) throws ServiceCallException {
		LocalDateTime timeout = LocalDateTime.now().plusMinutes(TIMEOUT_MINUTES);
		do {
			waitUntilNextCallIsAllowed();
			Response<T> httpResponse = RestClientUtils.executeRaw(serviceCall);

			int statusCode = httpResponse.code();
			if (statusCode == STATUS_CODE_TOO_MANY_REQUESTS || statusCode == STATUS_CODE_SERVICE_UNAVAILABLE) {
				// We only have to retry for those error codes.
				updateRetryParameters(getRetryDelayMillis(httpResponse, lastRetryDelayMillis));
				// A Retrofit call can be executed only once, so each retry needs a fresh clone.
				serviceCall = serviceCall.clone();
			} else {
				// Success or non-relevant error code.
				resetRetryDelay();
				return httpResponse;
			}
		} while (LocalDateTime.now().isBefore(timeout));

		throw new RequestSchedulerException(
				"Timeout after waiting for access to rate limited resource " + serviceCall.request().url().host() +
				" for " + TIMEOUT_MINUTES + " minutes.");
	}

	private void resetRetryDelay() {
		synchronized (lock) {
			lastRetryDelayMillis = INITIAL_RETRY_DELAY_MILLIS;
		}
	}

	/** Updates {@link #nextCallAllowed} if the given delay leads to a later time than the current value. */
	private void updateRetryParameters(long retryDelayMillis) {
		synchronized (lock) {
			// A later delay never shortens an already scheduled wait; only a later time replaces
			// it, together with the delay that produced it.
			LocalDateTime localThreadNextCallAllowed = LocalDateTime.now().plus(retryDelayMillis, ChronoUnit.MILLIS);
			if (localThreadNextCallAllowed.isAfter(nextCallAllowed)) {
				lastRetryDelayMillis = retryDelayMillis;
				nextCallAllowed = localThreadNextCallAllowed;
			}
		}
	}

	/** Sleeps until the earliest time for the next call. */
	private void waitUntilNextCallIsAllowed() throws RequestSchedulerException {
		// Polls once per second, so the wait can exceed nextCallAllowed by up to a second;
		// nextCallAllowed is read without the lock, and is volatile so updates are seen.
		for (LocalDateTime now = LocalDateTime.now(); now.isBefore(nextCallAllowed); now = LocalDateTime.now()) {
			try {
				Thread.sleep(SLEEP_TIME_MILLIS);
			} catch (InterruptedException e) {
				throw new RequestSchedulerException("Interrupted while waiting to retry HTTP request", e);
			}
		}
	}

	/**
	 * Returns the retry delay to be used if there was a 429 or 503 response. The delay is dependent on the
	 * retry-after header. If it is not set the last retry delay plus a randomly scaled copy of it is returned.
	 */
	private static long getRetryDelayMillis(Response<?> httpResponse, long lastRetryDelayMillis) {
		Optional<String> retryAfter = httpResponse.headers().values(RETRY_AFTER_HEADER_NAME).stream().findFirst();
		return getRetryDelayMillis(retryAfter.orElse(null), lastRetryDelayMillis);
	}

	private static long getRetryDelayMillis(@Nullable String retryAfter, long lastRetryDelayMillis) {
		if (retryAfter != null) {
			// The header is parsed as whole seconds or as an HTTP date; other text falls back to
			// the exponential back-off.
			Optional<Duration> delay = com.melnevo.core.rest.client.HttpRequestRateLimiter
					.parseRetryAfterDelay(retryAfter, Instant.now());
			// Zero or negative values fall back to the exponential back-off.
			if (delay.isPresent()) {
				return delay.get().toMillis();
			}
		}

		// If the retry-after header didn't say, we just gradually increase the delay for the next attempt.
		long nextRetryDelay = lastRetryDelayMillis + withRandomJitter(lastRetryDelayMillis);

		// However, there is an upper limit for the delay.
		return Math.min(nextRetryDelay, MAX_RETRY_DELAY_MILLIS);
	}

	private static long getRetryDelayMillis(okhttp3.Response httpResponse, long lastRetryDelayMillis) {
		Optional<String> retryAfter = httpResponse.headers().values(RETRY_AFTER_HEADER_NAME).stream().findFirst();
		return getRetryDelayMillis(retryAfter.orElse(null), lastRetryDelayMillis);
	}

	/** Returns the given delay scaled by a random factor between 0.7 and 1.3. */
	private static long withRandomJitter(long retryDelayMillis) {
		// Uniform in [0.7, 1.3).
		double randomJitter = 0.7 + Math.random() * 0.6;
		return (long) (retryDelayMillis * randomJitter);
	}

	private static <T> ServiceCallException createErrorFromUnsuccessfulResponse(Response<T> response) {
		// errorBody() may be null; the resulting NullPointerException is caught and reported as
		// having no message.
		try (ResponseBody errorBody = response.errorBody()) {
			return new ServiceCallException(response.raw().request().url().uri(), response.message(), response.code(),
					errorBody.string());
		} catch (IOException | NullPointerException e) {
			return new ServiceCallException(
					"Server responded with error " + response.code() + ": (no message available).", e);
		}
	}

	private static <T> ServiceCallException createErrorFromUnsuccessfulResponse(okhttp3.Response response) {
		String message = "Server responded with error " + response.code() + ": ";
		try {
			ResponseBody body = response.body();
			// Reading the body consumes it, so it can be read only once.
			return new ServiceCallException(response.request().url().uri(), response.message(), response.code(),
					body != null ? body.string() : null);
		} catch (IOException e) {
			message += "(failed extracting message)";
			return new ServiceCallException(message, e);
		}
	}
}
