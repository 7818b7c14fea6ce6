package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Supplier} that may throw two kinds of checked exceptions.
 */
@FunctionalInterface
public interface SupplierWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

	/** Returns the supplied value. */
	T get() throws E1, E2;
}
