package org.solmerio.engine.core.core;

/** Base class of the checked exceptions raised by the analysis engine. */
public class SolmeRioException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}
}
