package org.solmerio.lib.commons.concurrent;

/** A runnable that wraps another one, e.g. to add behaviour around its execution. */
public interface WrappedRunnable extends Runnable {

	/** Returns the wrapped runnable. */
	Runnable getWrapped();
}
