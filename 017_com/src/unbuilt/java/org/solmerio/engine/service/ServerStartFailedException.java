package org.solmerio.engine.service;

/**
 * An exception that indicates that the server could not be started.
 */
public class ServerStartFailedException extends RuntimeException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public ServerStartFailedException(String message) {
		// Used when there is a reason to report but no underlying exception.
		super(message);
	}

	/**
	 * Constructor.
	 */
	public ServerStartFailedException(Throwable e) {
		// Keeps the underlying failure as the cause.
		super(e);
	}

	/**
	 * Constructor.
	 */
	public ServerStartFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
