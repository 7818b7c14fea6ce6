package com.melnevo.jsbuild;

/**
 * Exception for errors during the TypeScript generation process.
 */
public class JsBuildException extends RuntimeException {

	private static final long serialVersionUID = 8458918786489985337L;

	/**
	 * Constructor
	 */
	public JsBuildException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 */
	public JsBuildException(String message, Throwable e) {
		super(message, e);
	}

	/**
	 * Constructor
	 */
	public JsBuildException(Throwable e) {
		// Wraps the cause alone, so the message falls back to the cause's toString as the
		// Throwable constructor sets it.
		super(e);
	}

}
