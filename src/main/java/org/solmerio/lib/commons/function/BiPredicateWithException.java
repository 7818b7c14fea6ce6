package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.BiPredicate} that may throw a checked exception.
 */
@FunctionalInterface
public interface BiPredicateWithException<T, U, E extends Exception> {

	/** Evaluates the predicate on the given arguments. */
	boolean test(T t, U u) throws E;
}
