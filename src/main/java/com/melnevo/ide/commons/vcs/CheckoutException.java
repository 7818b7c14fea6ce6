package com.melnevo.ide.commons.vcs;

import java.io.Serial;

/** Signals that a version control checkout could not be read. */
public class CheckoutException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
