package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.BiConsumer} that may throw two kinds of checked exceptions.
 */
@FunctionalInterface
public interface BiConsumerWithTwoExceptions<T, U, E1 extends Exception, E2 extends Exception> {

	/** Performs the operation on the given arguments. */
	void accept(T t, U u) throws E1, E2;
}
