// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.writer;

import com.atlassian.jwt.SigningAlgorithm;

/** Stand-in: creates writers of signed JWTs. */
public interface JwtWriterFactory {

	/** Returns a writer signing with the given MAC algorithm and shared secret. */
	JwtWriter macSigningWriter(SigningAlgorithm algorithm, String sharedSecret);
}
