package org.solmerio.engine.core.cancel;

/** Thrown if an execution was canceled from outside. */
public class ExecutionCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExecutionCanceledException(String message) {
		super(message);
	}

	/** Constructor. */
	public ExecutionCanceledException(Throwable cause) {
		super(cause);
	}
}
