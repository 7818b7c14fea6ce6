package org.solmerio.lib.commons.function;

/**
 * A {@link Runnable} that may throw a checked exception.
 */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs the action. */
	void run() throws E;
}
