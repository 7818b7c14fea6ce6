// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt;

/** Stand-in: the algorithms for signing JWTs. */
public enum SigningAlgorithm {

	/** HMAC with SHA-256 and a shared secret. */
	HS256
}
