package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Predicate} that may throw a checked exception.
 */
@FunctionalInterface
public interface PredicateWithException<T, E extends Exception> {

	/** Evaluates the predicate on the given argument. */
	boolean test(T t) throws E;
}
