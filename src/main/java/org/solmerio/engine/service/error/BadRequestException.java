package org.solmerio.engine.service.error;

/** The request is invalid, e.g. a parameter is missing or malformed. */
public class BadRequestException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
