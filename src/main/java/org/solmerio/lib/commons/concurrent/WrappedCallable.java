package org.solmerio.lib.commons.concurrent;

import java.util.concurrent.Callable;

/**
 * A callable that wraps another one, e.g. to add behaviour around its execution.
 *
 * @param <T>
 *            the result type
 */
public interface WrappedCallable<T> extends Callable<T> {

	/** Returns the wrapped callable. */
	Callable<T> getWrapped();
}
