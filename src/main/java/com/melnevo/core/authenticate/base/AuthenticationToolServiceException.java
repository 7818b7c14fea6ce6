package com.melnevo.core.authenticate.base;

import java.io.Serial;

/** A failure of a service that works with an authentication tool, e.g. while importing a group. */
public class AuthenticationToolServiceException extends AuthenticationToolException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
