package com.melnevo.core.ai.options;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Keeps one rate limiter per AI provider resource (e.g. per base URL and API key), shared by all clients of the
 * resource. A rate limiter is an HTTP interceptor: when the provider answers with 429 (too many requests), the
 * resource is blocked for the time the provider asks for (Retry-After) or an increasing back-off, and the request is
 * retried; other requests to the resource wait until the block has passed.
 */
@ApplicationScoped
public class AiRateLimiterRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The status code of rate limited requests. */
	private static final int TOO_MANY_REQUESTS = 429;

	/** The number of retries of a rate limited request. */
	private static final int MAX_RETRIES = 10;

	/** The first back-off if the provider does not say how long to wait. */
	private static final Duration INITIAL_BACKOFF = Duration.ofSeconds(5);

	/** The longest wait. */
	private static final Duration MAX_BACKOFF = Duration.ofMinutes(5);

	private final Map<RateLimitableResource, RateLimiter> rateLimiters = new ConcurrentHashMap<>();

	/** Returns the rate limiter of the resource. */
	public Interceptor getRateLimiter(RateLimitableResource resource) {
		return rateLimiters.computeIfAbsent(resource, RateLimiter::new);
	}

	/** The rate limiter of one resource. */
	private static final class RateLimiter implements Interceptor {

		private final RateLimitableResource resource;

		/** Requests to the resource wait until this point in time (ms since 1970). */
		private volatile long blockedUntil;

		private RateLimiter(RateLimitableResource resource) {
			this.resource = resource;
		}

		@Override
		public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
			Duration backoff = INITIAL_BACKOFF;
			for (int attempt = 0;; attempt++) {
				waitUntilUnblocked();
				Response response = chain.proceed(chain.request());
				if (response.code() != TOO_MANY_REQUESTS || attempt >= MAX_RETRIES) {
					return response;
				}
				Duration wait = parseRetryAfter(response.header("Retry-After"));
				if (wait == null) {
					wait = backoff;
					backoff = min(backoff.multipliedBy(2), MAX_BACKOFF);
				}
				response.close();
				LOGGER.info("AI provider {} is rate limited; retrying in {} s (attempt {} of {}).", resource.id(),
						wait.toSeconds(), attempt + 1, MAX_RETRIES);
				block(wait);
			}
		}

		private synchronized void block(Duration duration) {
			blockedUntil = Math.max(blockedUntil, System.currentTimeMillis() + duration.toMillis());
		}

		private void waitUntilUnblocked() throws InterruptedIOException {
			long wait = blockedUntil - System.currentTimeMillis();
			while (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for the rate limit of " + resource.id());
				}
				wait = blockedUntil - System.currentTimeMillis();
			}
		}

		private static @Nullable Duration parseRetryAfter(@Nullable String retryAfter) {
			if (retryAfter == null) {
				return null;
			}
			try {
				return min(Duration.ofSeconds(Math.max(1, Long.parseLong(retryAfter.trim()))), MAX_BACKOFF);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private static Duration min(Duration first, Duration second) {
			if (first.compareTo(second) <= 0) {
				return first;
			}
			return second;
		}
	}
}
