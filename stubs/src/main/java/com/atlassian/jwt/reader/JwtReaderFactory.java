// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Stand-in: creates the reader for the issuer of a JWT. */
public interface JwtReaderFactory {

	/** Returns the reader verifying JWTs of the issuer of the given JWT. */
	JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException;
}
