package com.melnevo.core.authenticate.base;

import java.io.Serial;

/** A failure of the client of an authentication tool, e.g. an invalid response. */
public class AuthenticationToolClientException extends AuthenticationToolException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolClientException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
