// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Stand-in: supplies the secret an issuer signs its JWTs with. */
public interface JwtIssuerSharedSecretService {

	/** Returns the shared secret of the issuer. */
	String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException;
}
