package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Consumer} that may throw a checked exception.
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

	/** Performs the operation on the given argument. */
	void accept(T t) throws E;
}
