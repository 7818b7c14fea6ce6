package org.solmerio.lib.commons.waiting;

import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Describes how to wait for a condition: the timeout, the interval between checks, a description of what is waited
 * for and whether a timeout or interrupt is an error. Created by {@link WaitUtil#condition(IWaitCondition)}.
 *
 * @param <T>
 *            the type of the value of the fulfilled condition.
 */
public class WaitSpec<T> {

	/** The condition to wait for. */
	private final IWaitCondition<T> condition;

	/** The maximum time to wait (null for no limit). */
	private @Nullable Duration timeout;

	/** The time between two checks. */
	private Duration pollInterval = Duration.ofMillis(100);

	/** Description of what is waited for. */
	private String waitingFor = "condition";

	/** Whether a timeout or interrupt ends waiting without exception. */
	private boolean continueSilently;

	/** Constructor. */
	/* package */ WaitSpec(IWaitCondition<T> condition) {
		this.condition = condition;
	}

	/** Sets the maximum time to wait. */
	public WaitSpec<T> timeout(Duration timeout) {
		this.timeout = timeout;
		return this;
	}

	/** Sets the time between two checks. */
	public WaitSpec<T> pollInterval(Duration pollInterval) {
		this.pollInterval = pollInterval;
		return this;
	}

	/** Sets the description of what is waited for, used in messages. */
	public WaitSpec<T> asWaitingFor(String waitingFor) {
		this.waitingFor = waitingFor;
		return this;
	}

	/** Lets a timeout or interrupt end waiting with an unsuccessful result instead of an exception. */
	public WaitSpec<T> continueSilentlyOnTimeoutOrInterrupt() {
		this.continueSilently = true;
		return this;
	}

	/**
	 * Checks the condition until it is fulfilled or terminated, the timeout elapses or the thread is interrupted (the
	 * interrupt flag stays set).
	 *
	 * @throws IllegalStateException
	 *             on timeout or interrupt, unless {@link #continueSilentlyOnTimeoutOrInterrupt()} was set.
	 */
	public WaitResult<T> execute() {
		Instant start = Instant.now();
		IConditionResult<T> result = null;
		while (true) {
			result = condition.check();
			if (result.isFulfilled()) {
				return createResult(WaitResult.EOutcome.FULFILLED, result, start);
			}
			if (result.isTerminated()) {
				return createResult(WaitResult.EOutcome.TERMINATED, result, start);
			}
			Duration remaining = timeout == null ? pollInterval : timeout.minus(Duration.between(start, Instant.now()));
			if (remaining.isNegative() || remaining.isZero()) {
				return failOrReturn(WaitResult.EOutcome.TIMEOUT, result, start);
			}
			try {
				Thread.sleep(remaining.compareTo(pollInterval) < 0 ? remaining : pollInterval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return failOrReturn(WaitResult.EOutcome.INTERRUPTED, result, start);
			}
		}
	}

	private WaitResult<T> failOrReturn(WaitResult.EOutcome outcome, IConditionResult<T> lastResult, Instant start) {
		WaitResult<T> result = createResult(outcome, lastResult, start);
		if (!continueSilently) {
			throw new IllegalStateException(result.toString());
		}
		return result;
	}

	private WaitResult<T> createResult(WaitResult.EOutcome outcome, IConditionResult<T> lastResult, Instant start) {
		return new WaitResult<>(outcome, lastResult, waitingFor, Duration.between(start, Instant.now()));
	}
}
