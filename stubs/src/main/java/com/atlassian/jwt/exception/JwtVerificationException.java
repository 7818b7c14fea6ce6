// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.exception;

/** Stand-in: The signature or the claims of the JWT are invalid. */
public class JwtVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtVerificationException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
