// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.reader;

import java.util.Map;

import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

/** Stand-in: verifies JWTs of one issuer. */
public interface JwtReader {

	/**
	 * Verifies signature and expiry of the JWT and that its claims have the required values, and returns its claims
	 * as JSON.
	 */
	String readAndVerify(String jwt, Map<String, ?> requiredClaims) throws JwtParseException, JwtVerificationException;
}
