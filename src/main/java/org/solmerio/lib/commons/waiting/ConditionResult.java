package org.solmerio.lib.commons.waiting;

import org.jspecify.annotations.Nullable;

/**
 * The result of a condition check.
 *
 * @param state
 *            the state of the condition.
 * @param value
 *            the value of a fulfilled condition.
 * @param message
 *            a description of the state.
 */
/* package */ record ConditionResult<T>(EState state, @Nullable T value, String message) implements IConditionResult<T> {

	/** The states of a condition. */
	/* package */ enum EState {

		/** The condition is fulfilled. */
		FULFILLED,

		/** The condition may still become fulfilled. */
		PENDING,

		/** The condition can no longer become fulfilled. */
		TERMINATED
	}

	@Override
	public boolean isFulfilled() {
		return state == EState.FULFILLED;
	}

	@Override
	public boolean isTerminated() {
		return state == EState.TERMINATED;
	}

	@Override
	public @Nullable T getValue() {
		return value;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
