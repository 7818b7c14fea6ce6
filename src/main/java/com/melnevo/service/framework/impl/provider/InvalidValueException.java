package com.melnevo.service.framework.impl.provider;

/** Thrown by a parameter converter when the value of a request parameter cannot be converted. */
public class InvalidValueException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidValueException(String message) {
		super(message);
	}

	/** Constructor. */
	public InvalidValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
