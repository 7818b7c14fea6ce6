// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.exception;

/** Stand-in: The issuer of the JWT has no shared secret. */
public class JwtIssuerLacksSharedSecretException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtIssuerLacksSharedSecretException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtIssuerLacksSharedSecretException(String message, Throwable cause) {
		super(message, cause);
	}
}
