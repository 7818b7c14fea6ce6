package com.melnevo.core.authenticate;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Checks the claims of a JWT: times (with a tolerated clock skew), subject, audience, issuer and the maximum lifetime
 * of the token, as configured with the {@link Builder}.
 */
public class JwtClaimsVerifier implements JWTClaimsSetVerifier<SecurityContext> {

	/** The tolerated difference between the clocks of issuer and Melnevo. */
	private final Duration clockSkew;

	/** Whether the token must have an expiration time. */
	private final boolean requireExpiration;

	/** Whether the token must have a not-before time. */
	private final boolean requireNotBefore;

	/** Whether the token must have an issued-at time. */
	private final boolean requireIssuedAt;

	/** Whether the token must have a subject. */
	private final boolean requireSubject;

	/** The only audience the token may have, if any. */
	private final @Nullable String exactAudience;

	/** An audience the token must contain, if any. */
	private final @Nullable String containedAudience;

	/** The issuer the token must have, if any. */
	private final @Nullable String issuer;

	/** The longest lifetime (expiration minus issued-at) the token may have, if any. */
	private final @Nullable Duration maxLifetime;

	private JwtClaimsVerifier(Builder builder) {
		clockSkew = builder.clockSkew;
		requireExpiration = builder.requireExpiration;
		requireNotBefore = builder.requireNotBefore;
		requireIssuedAt = builder.requireIssuedAt;
		requireSubject = builder.requireSubject;
		exactAudience = builder.exactAudience;
		containedAudience = builder.containedAudience;
		issuer = builder.issuer;
		maxLifetime = builder.maxLifetime;
	}

	/** Returns a new builder. */
	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void verify(JWTClaimsSet claims, @Nullable SecurityContext context) throws BadJWTException {
		Instant now = Instant.now();
		Date expiration = claims.getExpirationTime();
		Date notBefore = claims.getNotBeforeTime();
		Date issuedAt = claims.getIssueTime();
		check(!requireExpiration || expiration != null, "Missing expiration time");
		check(!requireNotBefore || notBefore != null, "Missing not-before time");
		check(!requireIssuedAt || issuedAt != null, "Missing issued-at time");
		check(!requireSubject || claims.getSubject() != null, "Missing subject");
		check(expiration == null || now.isBefore(expiration.toInstant().plus(clockSkew)), "Expired token");
		check(notBefore == null || !now.isBefore(notBefore.toInstant().minus(clockSkew)), "Token not valid yet");
		check(issuedAt == null || !now.isBefore(issuedAt.toInstant().minus(clockSkew)), "Token issued in the future");
		List<String> audience = claims.getAudience();
		check(exactAudience == null || audience.equals(List.of(exactAudience)), "Unexpected audience");
		check(containedAudience == null || audience.contains(containedAudience), "Missing audience");
		check(issuer == null || issuer.equals(claims.getIssuer()), "Unexpected issuer");
		check(maxLifetime == null || expiration == null || issuedAt == null
				|| !Duration.between(issuedAt.toInstant(), expiration.toInstant()).minus(maxLifetime).isPositive(),
				"Token lifetime too long");
	}

	/** Throws if the condition does not hold. */
	private static void check(boolean condition, String message) throws BadJWTException {
		if (!condition) {
			throw new BadJWTException(message);
		}
	}

	/** Configures a {@link JwtClaimsVerifier}. */
	public static class Builder {

		private Duration clockSkew = Duration.ZERO;
		private boolean requireExpiration;
		private boolean requireNotBefore;
		private boolean requireIssuedAt;
		private boolean requireSubject;
		private @Nullable String exactAudience;
		private @Nullable String containedAudience;
		private @Nullable String issuer;
		private @Nullable Duration maxLifetime;

		/** Sets the tolerated clock skew. */
		public Builder clockSkew(Duration clockSkew) {
			this.clockSkew = clockSkew;
			return this;
		}

		/** Requires an expiration time. */
		public Builder requireExpiration() {
			requireExpiration = true;
			return this;
		}

		/** Requires a not-before time. */
		public Builder requireNotBefore() {
			requireNotBefore = true;
			return this;
		}

		/** Requires an issued-at time. */
		public Builder requireIssuedAt() {
			requireIssuedAt = true;
			return this;
		}

		/** Requires a subject. */
		public Builder requireSubject() {
			requireSubject = true;
			return this;
		}

		/** Requires the audience to be exactly the given one. */
		public Builder requireExactAudience(String audience) {
			exactAudience = audience;
			return this;
		}

		/** Requires the audience to contain the given one. */
		public Builder requireContainedInAudience(String audience) {
			containedAudience = audience;
			return this;
		}

		/** Requires the given issuer. */
		public Builder requireIssuer(String issuer) {
			this.issuer = issuer;
			return this;
		}

		/** Requires the lifetime to be at most the given one. */
		public Builder requireValidLifetime(Duration maxLifetime) {
			this.maxLifetime = maxLifetime;
			return this;
		}

		/** Creates the verifier. */
		public JwtClaimsVerifier build() {
			return new JwtClaimsVerifier(this);
		}
	}
}
