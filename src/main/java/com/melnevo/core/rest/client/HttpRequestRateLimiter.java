package com.melnevo.core.rest.client;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.waiting.WaitUtil;
import org.jspecify.annotations.NonNull;

/**
 * This interceptor performs HTTP-level retries with rate-limit detection and backoff.
 */
public class HttpRequestRateLimiter implements Interceptor {

	/**
	 * Both the loop and getHeaderValue read only the first Retry-After value if the header is
	 * repeated.
	 */
	private static final String RETRY_AFTER_HEADER_NAME = "Retry-After";

	private static final long TIMEOUT_MINUTES = 10L;
	private static final Duration MAX_RETRY_DELAY = Duration.ofMinutes(5L);
	private static final int STATUS_CODE_TOO_MANY_REQUESTS = 429;
	private static final int STATUS_CODE_SERVICE_UNAVAILABLE = 503;

	private final Duration initialRetryDelay;
	/**
	 * lastRetryDelay and nextCallAllowed are shared by every request through this instance, so one
	 * throttled host slows down all later calls.
	 */
	private volatile Duration lastRetryDelay;

	// By default, we always allow calls
	private volatile LocalDateTime nextCallAllowed = LocalDateTime.MIN;

	private final Object lock = new Object();

	public HttpRequestRateLimiter() {
		this(Duration.ofSeconds(5));
	}

	protected HttpRequestRateLimiter(Duration initialRetryDelay) {
		this.initialRetryDelay = initialRetryDelay;
		lastRetryDelay = initialRetryDelay;
	}

	@Override
	public @NonNull Response intercept(Chain chain) throws IOException {
		try {
			return executeCallWithExponentialBackoff(chain);
		} catch (InterruptedException e) {
			throw new IOException("Interrupted during rate-limited request " + chain.request().url() + ".", e);
		}
	}

	private Response executeCallWithExponentialBackoff(Chain chain) throws IOException, InterruptedException {
		// The time limit counts from the first attempt and is checked only after a throttled
		// response, so the final wait may run past it.
		LocalDateTime timeout = LocalDateTime.now().plusMinutes(TIMEOUT_MINUTES);
		Response httpResponse;
		Optional<String> retryAfter;
		do {
			waitUntilNextCallIsAllowed();

			httpResponse = chain.proceed(chain.request());

			retryAfter = httpResponse.headers().values(RETRY_AFTER_HEADER_NAME).stream().findFirst();
			if (!isRequestRateLimited(httpResponse)) {
				break;
			}

			// This pushes nextCallAllowed ahead for all threads, and waitUntilNextCallIsAllowed at
			// the top of the next pass enforces it.
			updateRetryParameters(getRetryDelay(httpResponse, lastRetryDelay));

			// Close the body before retrying.
			if (httpResponse.body() != null) {
				httpResponse.close();
			}

			if (!LocalDateTime.now().isBefore(timeout)) {
				throw new IOException("Timeout after waiting for access to rate limited resource " +
						chain.request().url().host() + " for " + TIMEOUT_MINUTES + " minutes.");
			}
		} while (true);


		// Even a successful response that carries Retry-After delays the next call by that amount.
		if (retryAfter.isPresent()) {
			// This variant updates the lastRetryDelay for properly handling potentially missing Retry-After headers.
			updateRetryParameters(getRetryDelay(httpResponse, lastRetryDelay));
		} else {
			// If the rate limiting request/response round-trip completed successfully, reset the retry delay.
			resetRetryDelay();
		}

		return httpResponse;
	}

	protected boolean isRequestRateLimited(Response httpResponse) {
		int statusCode = httpResponse.code();
		return statusCode == STATUS_CODE_TOO_MANY_REQUESTS || statusCode == STATUS_CODE_SERVICE_UNAVAILABLE;
	}

	protected Optional<Duration> getRetryDelayFromHeaders(Response httpResponse) {
		Optional<String> retryAfter = getRetryAfterHeaderValue(httpResponse);
		return retryAfter.map(this::parseRetryDelayHeaderValue);
	}

	private void resetRetryDelay() {
		synchronized (lock) {
			lastRetryDelay = initialRetryDelay;
		}
	}

	private void updateRetryParameters(Duration retryDelay) {
		synchronized (lock) {
			LocalDateTime localThreadNextCallAllowed = LocalDateTime.now().plus(retryDelay);
			// If another thread has already set a later time, that later time wins and
			// lastRetryDelay stays as it was.
			if (localThreadNextCallAllowed.isAfter(nextCallAllowed)) {
				// If multiple calls are on the way and one of them is slower, make sure its call back-in-time is
				// only respected if it needs to wait for a longer duration than the current waiting threads.
				lastRetryDelay = retryDelay;
				nextCallAllowed = localThreadNextCallAllowed;
			}
		}
	}

	/**
	 * This method is used for both, slowing down all calls going through this interceptor and to calm down the server.
	 */
	private void waitUntilNextCallIsAllowed() {
		// The loop re-checks the time because another thread may move nextCallAllowed further
		// ahead while this one waits.
		while (LocalDateTime.now().isBefore(nextCallAllowed)) {
			WaitUtil.until(nextCallAllowed);
		}
	}

	/**
	 * Computes a retry delay either by looking into the {@code Retry-After} header or falls back to a predefined
	 * exponential delay.
	 */
	private Duration getRetryDelay(Response httpResponse, Duration lastRetryDelay) {
		Optional<Duration> duration = getRetryDelayFromHeaders(httpResponse);
		if (duration.isPresent()) {
			return duration.get();
		}

		// The fallback grows each time. Starting from 5 s, the next delay is 5 + 5×[0.7, 1.3) = 8
		// to 11 s once truncated, then about 17 to 25 s, and it stops at the 5-minute cap.
		long retryDelayMillis = lastRetryDelay.toSeconds();
		long nextRetryDelay = retryDelayMillis + withRandomJitter(retryDelayMillis);
		return DurationUtils.getSmallerDuration(Duration.ofSeconds(nextRetryDelay), MAX_RETRY_DELAY);
	}

	/**
	 * <p>
	 * Increase or decrease the given number of seconds by a random percentage in the range ± 30 %.
	 * </p>
	 * @param retryDelayMillis number of seconds
	 * @return randomized retryAfterSeconds
	 */
	private static long withRandomJitter(long retryDelayMillis) {
		// The factor falls in [0.7, 1.3), so several clients throttled together will spread out
		// their retries.
		double randomJitter = (0.7 + Math.random() * 0.6);
		return (long) (retryDelayMillis * randomJitter);
	}

	/**
	 * Parse a Retry-Header value and return fitting Duration.
	 *
	 * @param retryAfter the retry delay specified in the Retry-After header (may be in seconds or in HTTP date format)
	 * @return the time to wait before trying again
	 */
	protected Duration parseRetryDelayHeaderValue(String retryAfter) {
		// A header that cannot be parsed, or that gives zero or a past date, falls back to
		// initialRetryDelay rather than the exponential backoff. Parsed values are capped at 5
		// minutes.
		return parseRetryAfterDelay(retryAfter, Instant.now())
				.map(delay -> DurationUtils.getSmallerDuration(delay, MAX_RETRY_DELAY))
				.orElse(initialRetryDelay);
	}

	/**
	 * Parse a Retry-After header value (either delay-seconds or an RFC 1123 HTTP-date) into a wait duration relative
	 * to the supplied reference instant.
	 * <p>
	 * Returns empty for unparseable, negative, or zero durations so callers can fall back to their own default.
	 */
	public static Optional<Duration> parseRetryAfterDelay(String retryAfter, Instant now) {
		Duration delay;
		try {
			// A plain integer is read first as delay-seconds. Only text that is not a long is then
			// tried as an RFC 1123 date.
			delay = Duration.ofSeconds(Long.parseLong(retryAfter.trim()));
		} catch (NumberFormatException e) {
			try {
				ZonedDateTime httpDate = ZonedDateTime.parse(retryAfter.trim(), DateTimeFormatter.RFC_1123_DATE_TIME);
				// "now" is passed in, so a date header converts to the same delay every time for a
				// given reference instant.
				delay = Duration.between(now, httpDate.toInstant());
			} catch (DateTimeParseException ex) {
				return Optional.empty();
			}
		}
		if (delay.isNegative() || delay.isZero()) {
			return Optional.empty();
		}
		return Optional.of(delay);
	}

	/**
	 * Get the Retry-After header value as a string. Might be either an integer (seconds) or a date.
	 */
	protected static Optional<String> getRetryAfterHeaderValue(Response httpResponse) {
		return getHeaderValue(httpResponse, RETRY_AFTER_HEADER_NAME);
	}

	/**
	 * @return whichever value the headerName maps to or empty if the header does not exist
	 */
	protected static Optional<String> getHeaderValue(Response httpResponse, String headerName) {
		return httpResponse.headers().values(headerName).stream().findFirst();
	}

}
