// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.exception;

/** Stand-in: The JWT cannot be parsed. */
public class JwtParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtParseException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
