package com.melnevo.core.authenticate.base;

import java.io.Serial;

/** A user or group was not found in an authentication tool. */
public class AuthenticationEntityNotFoundException extends AuthenticationToolException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationEntityNotFoundException(String message) {
		super(message);
	}
}
