package com.melnevo.core.rest.scheduling;

import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Factory for {@link IHttpRequestScheduler} implementations.
 */
public class HttpRequestSchedulers {

	/**
	 * Keyed by the exact URL string, so differently spelled URLs for the same server get separate
	 * limiters with separate parallel-call limits.
	 */
	private static final ConcurrentHashMap<String, HttpRequestRateLimiter> RATE_LIMITERS_PER_SERVER = new ConcurrentHashMap<>();

	private static final ImmediateHttpRequests IMMEDIATE_HTTP_REQUESTS_SCHEDULER = new ImmediateHttpRequests();

	/**
	 * @return a scheduler that schedules HTTP request such that rate limits on the server are respected.
	 */
	public static @NonNull HttpRequestRateLimiter withLimitedRequestRate(@NonNull String url) {
		// computeIfAbsent is atomic, so concurrent callers for the same URL share one limiter.
		return RATE_LIMITERS_PER_SERVER.computeIfAbsent(url, HttpRequestRateLimiter::new);
	}

	/**
	 * @return a scheduler that simply executes all HTTP requests immediately.
	 */
	public static @NonNull ImmediateHttpRequests withImmediateRequests() {
		return IMMEDIATE_HTTP_REQUESTS_SCHEDULER;
	}

	private HttpRequestSchedulers() {
		// static-only class
	}
}
