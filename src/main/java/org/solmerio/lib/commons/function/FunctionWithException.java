package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Function} that may throw a checked exception.
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies the function to the given argument. */
	R apply(T t) throws E;

	/** Returns a function that returns its argument and throws no checked exception. */
	static <T> FunctionWithException<T, T, RuntimeException> identity() {
		return t -> t;
	}
}
