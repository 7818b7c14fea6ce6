// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.writer;

/** Stand-in: builds the JSON claims of a JWT. */
public interface JwtJsonBuilder {

	/** Sets the issuer ("iss"). */
	JwtJsonBuilder issuer(String issuer);

	/** Sets the subject ("sub"). */
	JwtJsonBuilder subject(String subject);

	/** Returns the claims as JSON. */
	String build();
}
