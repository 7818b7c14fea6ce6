package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Verifies JSON Web Tokens of OpenID Connect providers: their type, signature and claims. */
public final class JwtUtils {

	/** The tolerated difference between the clocks of provider and Melnevo. */
	private static final Duration CLOCK_SKEW = Duration.ofMinutes(2);

	/** The event that marks back-channel logout tokens. */
	private static final String BACKCHANNEL_LOGOUT_EVENT = "http://schemas.openid.net/event/backchannel-logout";

	/** Accepts ID tokens (type JWT or no type). */
	public static final JOSEObjectTypeVerifier<SecurityContext> ID_TOKEN_TYPE_VERIFIER = new DefaultJOSEObjectTypeVerifier<>(
			JOSEObjectType.JWT, null);

	/** Accepts logout tokens (type logout+jwt, JWT or no type). */
	public static final JOSEObjectTypeVerifier<SecurityContext> LOGOUT_TOKEN_TYPE_VERIFIER = new DefaultJOSEObjectTypeVerifier<>(
			new JOSEObjectType("logout+jwt"), JOSEObjectType.JWT, null);

	private JwtUtils() {
		// static only
	}

	/**
	 * Checks only the type of the token and returns its claims (without verifying the signature, for providers without
	 * published keys).
	 */
	public static JWTClaimsSet verifyJwtType(String token, JOSEObjectTypeVerifier<SecurityContext> typeVerifier)
			throws ParseException, BadJOSEException {
		JWT jwt = JWTParser.parse(token);
		typeVerifier.verify(jwt.getHeader().getType(), null);
		return jwt.getJWTClaimsSet();
	}

	/** Checks the type and the signature of the token with the keys of the source and returns its claims. */
	public static JWTClaimsSet verifyJwtSignature(SignedJWT jwt, JWKSource<SecurityContext> keySource,
			JOSEObjectTypeVerifier<SecurityContext> typeVerifier) throws BadJOSEException, JOSEException {
		DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
		processor.setJWSTypeVerifier(typeVerifier);
		processor.setJWSKeySelector(new JWSVerificationKeySelector<>(jwt.getHeader().getAlgorithm(), keySource));
		// the claims are checked by the callers with the OIDC rules
		processor.setJWTClaimsSetVerifier((claims, context) -> {
			// checked separately
		});
		return processor.process(jwt, null);
	}

	/** Checks the claims of an ID token: issuer, audience, subject and validity times. */
	public static void verifyOidcIdTokenClaims(JWTClaimsSet claims, OpenIdAuthenticationOption option)
			throws BadJWTException {
		verifyIssuerAndAudience(claims, option);
		check(claims.getSubject() != null && !claims.getSubject().isEmpty(), "The ID token has no subject");
		Date expiration = claims.getExpirationTime();
		check(expiration != null, "The ID token has no expiration time");
		check(new Date().before(new Date(expiration.getTime() + CLOCK_SKEW.toMillis())), "The ID token expired");
		check(claims.getIssueTime() != null, "The ID token has no issue time");
		checkNotInFuture(claims.getIssueTime(), "The ID token was issued in the future");
	}

	/**
	 * Checks the claims of a back-channel logout token: issuer, audience, issue time, the logout event, subject or
	 * session id, and no nonce.
	 */
	public static void verifyOidcLogoutTokenClaims(JWTClaimsSet claims, OpenIdAuthenticationOption option)
			throws BadJWTException {
		verifyIssuerAndAudience(claims, option);
		check(claims.getIssueTime() != null, "The logout token has no issue time");
		checkNotInFuture(claims.getIssueTime(), "The logout token was issued in the future");
		Object events = claims.getClaim("events");
		check(events instanceof Map<?, ?> eventMap && eventMap.containsKey(BACKCHANNEL_LOGOUT_EVENT),
				"The logout token has no back-channel logout event");
		boolean hasSubject = claims.getSubject() != null && !claims.getSubject().isEmpty();
		boolean hasSessionId = claims.getClaim("sid") != null;
		check(hasSubject || hasSessionId, "The logout token has neither subject nor session id");
		check(claims.getClaim("nonce") == null, "Logout tokens must not have a nonce");
	}

	/** Checks issuer and audience. */
	private static void verifyIssuerAndAudience(JWTClaimsSet claims, OpenIdAuthenticationOption option)
			throws BadJWTException {
		check(option.matchesIssuer(claims.getIssuer()), "Unexpected issuer " + claims.getIssuer());
		List<String> audience = claims.getAudience();
		Set<String> requiredAudiences = option.getRequiredAudiences();
		// An empty set of custom audiences skips the audience check, as the option documents.
		check(requiredAudiences.isEmpty() || audience != null && requiredAudiences.stream().anyMatch(audience::contains),
				"The token is not meant for this client (audience " + audience + ")");
	}

	/** Checks that the time is not after now (plus the clock skew). */
	private static void checkNotInFuture(Date time, String message) throws BadJWTException {
		check(time.getTime() <= System.currentTimeMillis() + CLOCK_SKEW.toMillis(), message);
	}

	/** Throws if the condition does not hold. */
	private static void check(boolean condition, String message) throws BadJWTException {
		if (!condition) {
			throw new BadJWTException(message);
		}
	}
}
