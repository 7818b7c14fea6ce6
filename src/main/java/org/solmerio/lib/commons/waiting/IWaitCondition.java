package org.solmerio.lib.commons.waiting;

import java.util.function.BooleanSupplier;

/**
 * A condition that {@link WaitUtil} waits for by checking it repeatedly.
 *
 * @param <T>
 *            the type of the value of the fulfilled condition.
 */
@FunctionalInterface
public interface IWaitCondition<T> {

	/** Checks the condition. */
	IConditionResult<T> check();

	/** Returns a condition that is fulfilled (with value true) when the supplier returns true. */
	static IWaitCondition<Boolean> of(BooleanSupplier condition) {
		return () -> {
			if (condition.getAsBoolean()) {
				return IConditionResult.fulfilled(true);
			}
			return IConditionResult.pending("Condition not met", "condition to become true");
		};
	}

	/**
	 * Returns a condition that is fulfilled if this or the other condition is fulfilled (checking this one first),
	 * and terminated if one of them is terminated and the other one not fulfilled.
	 */
	default IWaitCondition<T> or(IWaitCondition<T> other) {
		return () -> {
			IConditionResult<T> result = check();
			if (result.isFulfilled()) {
				return result;
			}
			IConditionResult<T> otherResult = other.check();
			if (otherResult.isFulfilled() || otherResult.isTerminated()) {
				return otherResult;
			}
			return result;
		};
	}
}
