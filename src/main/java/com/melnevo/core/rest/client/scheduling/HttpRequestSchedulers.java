package com.melnevo.core.rest.client.scheduling;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class to get or create an {@link IHttpRequestScheduler} for the required server URL and scheduling strategy.
 * One scheduler instance is shared per server URL and scheduling strategy.
 */
public class HttpRequestSchedulers {

	/**
	 * Caches the instances of the {@link HttpRequestRateLimiter} per server (URL) to avoid having to duplicate the
	 * rate limiting for each individual service.
	 */
	private static final ConcurrentHashMap<String, IHttpRequestScheduler> RATE_LIMITERS_PER_SERVER = new ConcurrentHashMap<>();

	/**
	 * Caches the instances of the {@link ImmediateHttpRequests} per server (URL) to avoid creating a new one for each
	 * individual service.
	 */
	private static final ConcurrentHashMap<String, IHttpRequestScheduler> IMMEDIATE_SCHEDULERS_PER_SERVER = new ConcurrentHashMap<>();

	/**
	 * Returns a globally shared scheduler implementation for the given URL
	 * that limits the allowed request rate to avoid running into 429 (TooManyRequests) and 503 (ServiceUnavailable)
	 * responses. If the remote server responds with either response code, an exponential backoff strategy is applied
	 * before attempting a retry.
	 */
	public static IHttpRequestScheduler withLimitedRequestRate(@NonNull String url) {
		// The trailing slash is added so "host" and "host/" share one limiter; with the URL as
		// key, concurrency limits and back-off apply per server across all services.
		return RATE_LIMITERS_PER_SERVER.computeIfAbsent(StringUtils.ensureEndsWith(url, "/"), HttpRequestRateLimiter::new);
	}

	/**
	 * Returns a globally shared scheduler implementation for the given URL
	 * that does not add any rate limiting on top of the normal behavior of performing the requests immediately.
	 */
	public static IHttpRequestScheduler withImmediateRequests(@NonNull String url) {
		// Normalised the same way as rate limiters; keeping one instance per URL mainly avoids
		// repeated allocation.
		return IMMEDIATE_SCHEDULERS_PER_SERVER.computeIfAbsent(StringUtils.ensureEndsWith(url, "/"), ignored -> new ImmediateHttpRequests());
	}

	/** Allows injecting a custom implementation for unit tests. */
	@VisibleForTesting
	public static void registerSchedulerForTesting(String url, IHttpRequestScheduler scheduler) {
		// The same scheduler is registered in both maps so a test gets it whichever strategy the
		// code under test requests. It replaces any cached instance for that URL.
		RATE_LIMITERS_PER_SERVER.put(StringUtils.ensureEndsWith(url, "/"), scheduler);
		IMMEDIATE_SCHEDULERS_PER_SERVER.put(StringUtils.ensureEndsWith(url, "/"), scheduler);
	}

	/**
	 * Private so that only the static factory methods are used.
	 */
	private HttpRequestSchedulers() {

	}
}
