package org.solmerio.lib.commons.waiting;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of checking an {@link IWaitCondition}: fulfilled (with a value), pending (waiting goes on) or
 * terminated (waiting is given up).
 *
 * @param <T>
 *            the type of the value of a fulfilled condition.
 */
public interface IConditionResult<T> {

	/** Returns a result for a fulfilled condition with the given value. */
	static <T> IConditionResult<T> fulfilled(T value) {
		return new ConditionResult<>(ConditionResult.EState.FULFILLED, value, "fulfilled");
	}

	/** Returns a result for a condition that is not fulfilled yet. */
	static <T> IConditionResult<T> pending(String message, String waitingFor) {
		return new ConditionResult<>(ConditionResult.EState.PENDING, null, message + " (waiting for " + waitingFor + ")");
	}

	/** Returns a result for a condition that can no longer become fulfilled. */
	static <T> IConditionResult<T> terminated(String message) {
		return new ConditionResult<>(ConditionResult.EState.TERMINATED, null, message);
	}

	/** Returns whether the condition is fulfilled. */
	boolean isFulfilled();

	/** Returns whether waiting for the condition has to be given up. */
	boolean isTerminated();

	/** Returns the value of a fulfilled condition. */
	@Nullable T getValue();

	/** Returns a message describing the state of the condition. */
	String getMessage();
}
