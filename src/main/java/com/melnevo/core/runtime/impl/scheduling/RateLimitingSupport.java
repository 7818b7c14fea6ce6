package com.melnevo.core.runtime.impl.scheduling;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

/**
 * Remembers until when the jobs accessing a rate limited external resource have to wait.
 */
public class RateLimitingSupport {

	/** The earliest allowed access per resource. */
	private final Map<RateLimitableResource, Instant> earliestAllowedAccess = new ConcurrentHashMap<>();

	/** Records that the given resource may not be accessed before the given time (a later limit is kept). */
	public void signalRateLimiting(RateLimitableResource resource, Instant earliestAccess) {
		earliestAllowedAccess.merge(resource, earliestAccess, (first, second) -> first.isAfter(second) ? first : second);
	}

	/** Returns the time before which the given resource may not be accessed, if it is rate limited now. */
	public Optional<Instant> getEarliestAllowedAccess(RateLimitableResource resource) {
		Instant earliest = earliestAllowedAccess.get(resource);
		if (earliest == null || !earliest.isAfter(Instant.now())) {
			earliestAllowedAccess.remove(resource, earliest);
			return Optional.empty();
		}
		return Optional.of(earliest);
	}
}
