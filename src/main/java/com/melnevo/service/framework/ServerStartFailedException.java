package com.melnevo.service.framework;

/**
 * Exception thrown during the start of a servlet service which can be
 * recovered from.
 */
public class ServerStartFailedException extends RuntimeException {

	/** {@link Serializable} */
	private static final long serialVersionUID = 1L;

	/** Constructor without cause */
	public ServerStartFailedException(String message) {
		// The message-only constructor leaves the cause unset.
		super(message);
	}

	/** Constructor with already prepared cause. */
	public ServerStartFailedException(Throwable cause) {
		// The message is taken from the cause's toString, as with RuntimeException.
		super(cause);
	}

	/** Constructor. */
	public ServerStartFailedException(String message, Throwable cause) {
		super(message, cause);
	}

}
