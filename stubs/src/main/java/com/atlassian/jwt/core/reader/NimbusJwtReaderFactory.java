// Stand-in for Atlassian's JWT library (com.atlassian.jwt), which no registry serves: only the members Melnevo calls.
// Signing and verification are done by Nimbus JOSE+JWT (com.nimbusds), which is served.
package com.atlassian.jwt.core.reader;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/** Stand-in: verifies MAC-signed JWTs with Nimbus and the secrets of the accepted issuers. */
public class NimbusJwtReaderFactory implements JwtReaderFactory {

	private final JwtIssuerValidator issuerValidator;

	private final JwtIssuerSharedSecretService sharedSecretService;

	/** Constructor. */
	public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService sharedSecretService) {
		this.issuerValidator = issuerValidator;
		this.sharedSecretService = sharedSecretService;
	}

	@Override
	public JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException {
		String issuer = parse(jwt).issuer();
		if (issuer == null || !issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException("Unknown issuer of JWT: " + issuer);
		}
		String sharedSecret = sharedSecretService.getSharedSecret(issuer);
		return (token, requiredClaims) -> verify(token, sharedSecret, requiredClaims);
	}

	private static String verify(String jwt, String sharedSecret, Map<String, ?> requiredClaims)
			throws JwtParseException, JwtVerificationException {
		SignedJWT signedJwt = parse(jwt).jwt();
		try {
			if (!signedJwt.verify(new MACVerifier(sharedSecret.getBytes(StandardCharsets.UTF_8)))) {
				throw new JwtVerificationException("Invalid signature of JWT");
			}
			JWTClaimsSet claims = signedJwt.getJWTClaimsSet();
			Date expiration = claims.getExpirationTime();
			// Only the expiry time is checked here, with no clock leeway and no not-before check,
			// unlike Atlassian's reader, which allows a small leeway and also rejects tokens used
			// too early.
			if (expiration != null && expiration.before(new Date())) {
				throw new JwtVerificationException("JWT expired at " + expiration);
			}
			for (Map.Entry<String, ?> requiredClaim : requiredClaims.entrySet()) {
				if (!Objects.equals(String.valueOf(claims.getClaim(requiredClaim.getKey())),
						String.valueOf(requiredClaim.getValue()))) {
					throw new JwtVerificationException("Unexpected value of claim " + requiredClaim.getKey());
				}
			}
			return claims.toString();
		} catch (JOSEException | ParseException e) {
			throw new JwtVerificationException("Cannot verify JWT: " + e.getMessage(), e);
		}
	}

	private static ParsedJwt parse(String jwt) throws JwtParseException {
		try {
			SignedJWT signedJwt = SignedJWT.parse(jwt);
			return new ParsedJwt(signedJwt, signedJwt.getJWTClaimsSet().getIssuer());
		} catch (ParseException e) {
			throw new JwtParseException("Cannot parse JWT: " + e.getMessage(), e);
		}
	}

	/** The parsed JWT and its issuer. */
	private record ParsedJwt(SignedJWT jwt, String issuer) {
	}
}
