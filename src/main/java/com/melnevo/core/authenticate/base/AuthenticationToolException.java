package com.melnevo.core.authenticate.base;

import java.io.Serial;

/** A failure when communicating with an authentication tool, e.g. an LDAP server. */
public class AuthenticationToolException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolException(String message, Throwable cause) {
		super(message, cause);
	}
}
