package org.solmerio.lib.commons.waiting;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of waiting for a condition.
 *
 * @param <T>
 *            the type of the value of the fulfilled condition.
 */
public class WaitResult<T> {

	/** How waiting ended. */
	/* package */ enum EOutcome {

		/** The condition was fulfilled. */
		FULFILLED,

		/** The condition was terminated. */
		TERMINATED,

		/** The timeout elapsed. */
		TIMEOUT,

		/** The waiting thread was interrupted. */
		INTERRUPTED
	}

	/** How waiting ended. */
	private final EOutcome outcome;

	/** The last result of checking the condition, if it was checked. */
	private final @Nullable IConditionResult<T> lastResult;

	/** What was waited for. */
	private final String waitingFor;

	/** How long waiting took. */
	private final Duration duration;

	/** Constructor. */
	/* package */ WaitResult(EOutcome outcome, @Nullable IConditionResult<T> lastResult, String waitingFor,
			Duration duration) {
		this.outcome = outcome;
		this.lastResult = lastResult;
		this.waitingFor = waitingFor;
		this.duration = duration;
	}

	/** Returns whether the condition was fulfilled. */
	public boolean isSuccess() {
		return outcome == EOutcome.FULFILLED;
	}

	@Override
	public String toString() {
		String result = "Waiting for " + waitingFor + " ended with " + outcome + " after " + duration.toMillis()
				+ " ms";
		if (lastResult != null) {
			result += ": " + lastResult.getMessage();
		}
		return result;
	}
}
