// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.reader;

/** Stand-in: decides which issuers of JWTs are accepted. */
public interface JwtIssuerValidator {

	/** Returns whether JWTs of the issuer are accepted. */
	boolean isValid(String issuer);
}
