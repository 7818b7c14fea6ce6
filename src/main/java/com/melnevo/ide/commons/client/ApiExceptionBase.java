package com.melnevo.ide.commons.client;

import java.io.Serial;

/** Base of the exceptions that the server's API answers can lead to, apart from failed service calls. */
public abstract class ApiExceptionBase extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	protected ApiExceptionBase(String message) {
		super(message);
	}
}
