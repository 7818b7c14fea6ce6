package eu.galriro.check.framework.core;

/**
 * Thrown if a check or the check framework fails.
 */
public class CheckException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		super(cause);
	}
}
