package org.solmerio.engine.core.cancel;

/** Something whose execution can be canceled from outside. */
public interface ICancelable {

	/** Whether the execution was canceled. */
	boolean isCanceled();

	/**
	 * Checks for cancellation.
	 *
	 * @throws ExecutionCanceledException
	 *             if the execution was canceled.
	 */
	default void verifyNotCanceled() throws ExecutionCanceledException {
		if (isCanceled()) {
			throw new ExecutionCanceledException("Execution was canceled");
		}
	}

	/** Returns a cancelable that is never canceled. */
	static ICancelable neverCanceled() {
		return () -> false;
	}
}
