// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.writer;

/** Stand-in: signs JSON claims. */
public interface JwtWriter {

	/** Returns the signed JWT (compact serialization) of the JSON claims. */
	String jsonToJwt(String json);
}
