package org.solmerio.lib.commons.predicate;

import org.solmerio.lib.commons.function.PredicateWithException;

/**
 * A predicate that may throw a checked exception.
 *
 * @param <T>
 *            the type of the tested objects
 * @param <E>
 *            the exception thrown on failure
 */
@FunctionalInterface
public interface IPredicateWithException<T, E extends Exception> extends PredicateWithException<T, E> {
	// only the test method
}
