package com.melnevo.core.runtime.impl.analysis.trigger;

import java.io.Serial;
import java.io.Serializable;

/**
 * The maximum number of jobs of a trigger that may run at the same time (across all projects).
 *
 * @param limit the maximum number of concurrent jobs, at least 1
 */
public record ConcurrentSchedulingLimit(int limit) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConcurrentSchedulingLimit {
		if (limit < 1) {
			throw new IllegalArgumentException("The concurrent scheduling limit must be positive: " + limit);
		}
	}

	/** Returns the maximum number of concurrent jobs. */
	public int getLimit() {
		return limit;
	}
}
