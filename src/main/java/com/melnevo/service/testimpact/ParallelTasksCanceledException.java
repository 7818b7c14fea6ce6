package com.melnevo.service.testimpact;

import org.jspecify.annotations.NullMarked;

/**
 * Signals that parallel tasks were canceled before all of them completed.
 */
@NullMarked
public class ParallelTasksCanceledException extends InterruptedException {
	/**
	 * Needed because exceptions are serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Extends InterruptedException so callers that handle interruption also handle cancellation.
	 */
	public ParallelTasksCanceledException(String message) {
		super(message);
	}
}
