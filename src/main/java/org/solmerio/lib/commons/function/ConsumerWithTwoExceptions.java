package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Consumer} that may throw two kinds of checked exceptions.
 */
@FunctionalInterface
public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

	/** Performs the operation on the given argument. */
	void accept(T t) throws E1, E2;
}
