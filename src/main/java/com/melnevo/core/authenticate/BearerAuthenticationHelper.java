package com.melnevo.core.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserUtils;

import java.text.ParseException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Helper class to authenticate with OIDC bearer tokens
 */
public class BearerAuthenticationHelper {

	/**
	 * Used to indicate that a forwarded context came from an authorization via Bearer token.
	 */
	public static final String BEARER_SESSION_SUFFIX = "BEARER";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Allows 10 seconds of clock difference with the token issuer when checking exp, nbf and iat.
	 */
	private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(10);

	static final String BEARER_AUTHENTICATION_PREFIX = "Bearer";

	private static final String BEARER_AUTHENTICATION_USER = "-bearer-token-";

	/**
	 * The environment variable used to configure the administration login via bearer token.
	 */
	private static final String ENVIRONMENT_VARIABLE_NAME = "MELNEVO_BEARER_PUBLIC_KEY";

	/**
	 * The administration Bearer Token instance used to authenticate with the Melnevo ressources:
	 * <ul>
	 *     <li>Not present, if no public key has been set in the {@value ENVIRONMENT_VARIABLE_NAME}</li>
	 *     <li>User defined, if the public key has been set in {@value ENVIRONMENT_VARIABLE_NAME}</li>
	 * </ul>
	 */
	private static Optional<BearerAuthenticationHelper> adminLoginInstance = create(System.getenv(ENVIRONMENT_VARIABLE_NAME));

	/**
	 * Processors that verify and process the JWT tokens
	 */
	private final Map<EJwtTokenType, ConfigurableJWTProcessor<SecurityContext>> tokenProcessors;

	/**
	 * The key selector used in the JWTProcessors
	 */
	private final JWSKeySelector<SecurityContext> keySelector;

	private BearerAuthenticationHelper(JWSKeySelector<SecurityContext> keySelector) {
		tokenProcessors = new EnumMap<>(EJwtTokenType.class);
        // One processor per token type, each bound to its own audience and lifetime limit, so an
        // API token cannot be replayed as a login token and the reverse.
        for (EJwtTokenType type : EJwtTokenType.values()) {
			DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
			processor.setJWSKeySelector(keySelector);
			processor.setJWTClaimsSetVerifier(JwtClaimsVerifier.builder()
					.clockSkew(CLOCK_SKEW_TOLERANCE)
					.requireExpiration()
					.requireNotBefore()
					.requireIssuedAt()
					.requireSubject()
					.requireExactAudience(type.getAudience())
					.requireValidLifetime(type.getMaxTokenLifetime())
					.build());
			tokenProcessors.put(type, processor);
		}
		this.keySelector = keySelector;
	}

	public static Optional<BearerAuthenticationHelper> getAdminLoginInstance() {
		return adminLoginInstance;
	}

	/**
	 * Sets the key for the Admin Login instance of the BearerHandler.
	 */
	@TestOnly
	static public void createAdminLoginInstanceForTesting(@Nullable String publicKeyString) {
		// Guards against swapping the admin key outside test mode.
		CCSMAssert.isTrue(EFeatureToggle.ENABLE_TEST_MODE.isEnabled(),
				"Creating admin login instance for testing is only allowed in test mode");
		adminLoginInstance = create(publicKeyString);
	}


	/**
	 * Parses the given public key and creates a BearerHandler instance if the key is present and can be parsed.
	 */
	public static Optional<BearerAuthenticationHelper> create(@Nullable String publicKeyString) {
		var keySelector = parseKeySelector(publicKeyString);
        return keySelector.map(BearerAuthenticationHelper::new);
    }

	private static Optional<JWSKeySelector<SecurityContext>> parseKeySelector(@Nullable String publicKeyString) {
		if (publicKeyString == null) {
			return Optional.empty();
		}
		try {
			JWK publicKey = JWK.parse(publicKeyString);
			// When the key names an algorithm, only that algorithm is accepted; otherwise any
			// signature algorithm matching the key type is accepted.
			if (publicKey.getAlgorithm() != null) {
				JWSAlgorithm algorithm = JWSAlgorithm.parse(publicKey.getAlgorithm().getName());
				return Optional.of(new JWSVerificationKeySelector<>(algorithm, new ImmutableJWKSet<>(new JWKSet(publicKey))));
			} else {
				LOGGER.debug("Bearer authentication JWK does not specify an 'alg' field. Any algorithm compatible with the key type will be accepted. It is recommended to add an 'alg' field to restrict the accepted algorithm.");
				return Optional.of(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE, new ImmutableJWKSet<>(new JWKSet(publicKey))));
			}
		} catch (ParseException e) {
			LOGGER.error("Failed to process public key passed via environment variable {}: {}", ENVIRONMENT_VARIABLE_NAME, e.getMessage(), e);
			return Optional.empty();
		}
	}


	/**
	 * Whether the passed public key in the {@value ENVIRONMENT_VARIABLE_NAME} is sufficiently defined. Our Adminiustration Login can only be enabled then.
	 */
	public static boolean isAdminLoginEnabled() {
		return adminLoginInstance.isPresent();
	}


	/**
	 * Authenticate with the Bearer Token either passed as basic authenticate 'username' or via Bearer prefix in the Authorization header
	 *
	 * @param authenticateHeader                Authorization header content
	 * @param basicAuthenticationCredentials    Pair of username and password that are decoded from the Basic Authentication header (if present).
	 *                                          The header is present, if the username is {@value BEARER_AUTHENTICATION_USER}.
	 *                                          In this case, the password is used as the token.
	 * @return User if the token is a valid Bearer token
	 */
	public @Nullable User authenticate(@Nullable String authenticateHeader, Pair<String, String> basicAuthenticationCredentials) {
		try {
			// Basic credentials with the marker user name take priority; the password then carries
			// the token.
			if (basicAuthenticationCredentials != null
					&& BEARER_AUTHENTICATION_USER.equals(basicAuthenticationCredentials.getFirst())) {
				return getUserFromJwt(basicAuthenticationCredentials.getSecond(), EJwtTokenType.API);
			} else if (authenticateHeader != null && authenticateHeader.startsWith(BEARER_AUTHENTICATION_PREFIX)) {
				// The "Bearer" prefix is matched case-sensitively and without requiring a space;
				// the remainder is trimmed to get the token.
				return getUserFromJwt(StringUtils.stripPrefix(authenticateHeader, BEARER_AUTHENTICATION_PREFIX).trim(), EJwtTokenType.API);
			}
		} catch (ParseException | JOSEException | BadJOSEException e) {
			// Any parse, signature or claim failure ends in null, so callers cannot tell a bad
			// token from a missing one.
			LOGGER.debug("Failed to accept received JWT: {}", e.getMessage(), e);
		}
		return null;
	}

    /**
	 * Parses the JWT and validates it with this handler's public key.
	 *
	 * @return user information parsed from the JWT
	 */
	public @NonNull User getUserFromJwt(String token, EJwtTokenType expectedTokenType) throws ParseException, JOSEException, BadJOSEException {
		SignedJWT signedJWT = SignedJWT.parse(token);
		JWTClaimsSet claims = tokenProcessors.get(expectedTokenType).process(signedJWT, null);
		// Every valid token becomes a temporary administrator named after its subject claim.
		return createAdminUser(claims.getSubject());
	}

	/**
     * Parses and validates the JWT and extracts the username from it according to the provided JWT login
     * configuration. Returns {@code null} if the username could not be found in the token.
     *
     */
    public @Nullable String getUserNameFromJWT(String token, BearerTokenAuthenticationOption loginOption) throws ParseException, JOSEException, BadJOSEException {
        SignedJWT signedJWT = SignedJWT.parse(token);
        // A new processor is built per call, so changes to the login option apply right away.
        var claims = createLoginOptionProcessor(loginOption).process(signedJWT, null);
        // Returns null when the configured claim is absent; a claim that is present but not a
        // string makes the library throw a ParseException.
        return claims.getStringClaim(loginOption.getUsernameClaim());
    }

    private ConfigurableJWTProcessor<SecurityContext> createLoginOptionProcessor(BearerTokenAuthenticationOption loginOption) {
        var verifier = JwtClaimsVerifier.builder()
                .clockSkew(CLOCK_SKEW_TOLERANCE)
                .requireExpiration()
                .requireNotBefore()
                .requireIssuedAt();
        String audience = loginOption.getAudience();
        if (audience != null) {
            // Audience is checked only for containment here, unlike the exact match used for the
            // admin token types.
            verifier.requireContainedInAudience(audience);
        }
        String issuer = loginOption.getIssuer();
        if (issuer != null) {
            verifier.requireIssuer(issuer);
        }
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        processor.setJWSKeySelector(keySelector);
        processor.setJWTClaimsSetVerifier(verifier.build());
        return processor;
    }

    /**
	 * We currently use one admin token to manipulate the Melnevo configuration. This admin has full access to all groups.
	 */
	static User createAdminUser(String email) {
		User user = UserUtils.createTemporaryUser(email, email);
		user.addGroupIds(Set.of("Administrators"));
		return user;
	}

	public enum EJwtTokenType {
		API("melnevo-api"),
		/**
		 * Login tokens may live at most 10 seconds; API tokens use the system property given in
		 * minutes.
		 */
		LOGIN("melnevo-login", Duration.ofSeconds(10));

		private final String audience;

		private final @Nullable Duration maxTokenLifetime;


		EJwtTokenType(String audience) {
			this(audience, null);
		}

		EJwtTokenType(String audience, @Nullable Duration maxTokenLifetime) {
			this.audience = audience;
			this.maxTokenLifetime = maxTokenLifetime;
		}

		public String getAudience() {
			return audience;
		}

		public Duration getMaxTokenLifetime() {
			if (maxTokenLifetime != null) {
				return maxTokenLifetime;
			}
			return Duration.ofMinutes(MelnevoSystemProperties.BEARER_API_TOKEN_MAX_DURATION_MINUTES.getValue());
		}
	}

}
