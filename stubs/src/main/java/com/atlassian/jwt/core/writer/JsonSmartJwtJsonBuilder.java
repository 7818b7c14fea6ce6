// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.core.writer;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.nimbusds.jwt.JWTClaimsSet;

/** Stand-in: builds claims that are issued now and expire in three minutes. */
public class JsonSmartJwtJsonBuilder implements JwtJsonBuilder {

	/** How long the JWT is valid. */
	private static final Duration LIFETIME = Duration.ofMinutes(3);

	private final JWTClaimsSet.Builder claims;

	/** Constructor. */
	public JsonSmartJwtJsonBuilder() {
		Instant now = Instant.now();
		claims = new JWTClaimsSet.Builder().issueTime(Date.from(now)).expirationTime(Date.from(now.plus(LIFETIME)));
	}

	@Override
	public JwtJsonBuilder issuer(String issuer) {
		claims.issuer(issuer);
		return this;
	}

	@Override
	public JwtJsonBuilder subject(String subject) {
		claims.subject(subject);
		return this;
	}

	@Override
	public String build() {
		return claims.build().toString();
	}
}
