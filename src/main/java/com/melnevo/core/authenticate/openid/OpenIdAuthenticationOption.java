package com.melnevo.core.authenticate.openid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Options for a single OpenID Connect provider.
 */
@ExportToTypeScript
@Option(
		id = "auth.openid",
		name = "OpenID Connect",
		type = EOptionType.SERVER,
		multiOption = true,
		category = EOptionCategory.AUTH,
		orderingHint = 3000
)
@IndexValueClass(containedInBackup = true)
public class OpenIdAuthenticationOption implements ISsoAuthenticatorOption {

	/**
	 * The class is stored in the index and included in backups, so its serialized form must stay
	 * readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The authorization code flow is always requested. The value is sent as the response_type
	 * parameter.
	 */
	private static final String RESPONSE_TYPE = "code";

	/**
	 * Path under which authentication requests are made.
	 */
	private static final String AUTHENTICATION_SERVICE_PATH = "api/auth/openid/authenticate";

	/** Hosts that are always allowed over plain HTTP (local development). */
	private static final Set<String> LOCALHOST_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]");

	/** The display name for the login button. */
	@JsonProperty
	@OptionFieldDescription(name = "Display name for the login button")
	public String displayName;

	/** The URL to the OpenID Connect provider. */
	@JsonProperty
	@OptionFieldDescription(name = "URL to the OpenID Connect provider")
	public String issuer;

	/** The URI of the authorization endpoint to use for authentication. */
	@JsonProperty
	@OptionFieldDescription(name = "URI of the authorization endpoint")
	private String authorizationEndpoint;

	/** The URI of the token endpoint. */
	@JsonProperty
	@OptionFieldDescription(name = "URI of the token endpoint")
	public String tokenEndpoint;

	/**
	 * The URI of the JWKS endpoint from which the OpenID Connect provider's public keys used to validate the
	 * signature of their JWTs can be fetched.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "URI of the JWKS endpoint (required)",
			description =
					"Used to fetch public keys for JWT signature verification."
							+ " Required for security - without this, JWT signatures cannot be verified."
	)
	public String jwksUri = "";

	/** Configures whether the logout should use an end session endpoint of the OpenID Connect provider or not. */
	@JsonProperty
	@OptionFieldDescription(
			name = "Use end session endpoint for logout. (Might not be defined for all OpenID Connect providers.)",
			dependentOptions = "endSessionEndpoint"
	)
	private boolean useEndSessionEndpoint;

	/** The URI for the end session endpoint. */
	@JsonProperty
	@OptionFieldDescription(name = "URI of the end session endpoint for logout")
	private String endSessionEndpoint;

	/** When enabled, the redirect URI is derived from the request instead of the static {@link #redirectUri}. */
	@JsonProperty
	@OptionFieldDescription(
			name = "Derive redirect URI from request",
			description =
					"When enabled, Melnevo builds the redirect URI from the address you used to reach this "
							+ "Melnevo instance, in the form of "
							+ "https://<your-melnevo-server>/" + AUTHENTICATION_SERVICE_PATH
							+ "/<authenticator-id>, so the same configuration works across environments. When disabled "
							+ "(default), the fixed redirect URI entered below is used."
	)
	public boolean deriveRedirectUriFromRequest;

	/**
	 * The redirect URI (https://<melnevo-server>/api/auth/openid/authenticate/<authenticator-id>) which should be
	 * used in requests to the authorization endpoint. This is used by Melnevo to identify the relevant config
	 * section. The authenticator id at the end of the URL can be omitted if only one OpenID Connect section is set up.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Redirect URI",
			description =
					"Must be in the form of https://<your-melnevo-server>/" + AUTHENTICATION_SERVICE_PATH
							+ "/<authenticator-id>. The authenticator id can be omitted if only one OpenID Connect "
							+ "is set. Ignored when \"Derive redirect URI from request\" is enabled."
	)
	public String redirectUri;

	/** The client ID of Melnevo. */
	@JsonProperty
	@OptionFieldDescription(name = "Client ID")
	public String clientId = "";

	/** The client secret for Melnevo. */
	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "Client secret")
	public String clientSecret = "";

	/** Defines the field that should be used as username. */
	@JsonProperty
	@OptionFieldDescription(name = "Username field")
	public String usernameField = "sub";

	/** Configures whether new users should be automatically created upon first login. */
	@JsonProperty
	@OptionFieldDescription(
			name = "Automatically create authenticated users.",
			dependentOptions = {"newUserGroup", "userinfoEndpoint"}
	)
	public boolean autoCreateUsers;

	/** If this is not empty, it will be used to fetch further information upon user creation. */
	@JsonProperty
	@OptionFieldDescription(
			name = "URI of the userinfo endpoint. If this is not provided, only information from the id token "
					+ "will be used when creating new users."
	)
	public String userinfoEndpoint;

	/** The default group assigned to users who are newly created upon first login. */
	@JsonProperty
	@OptionFieldDescription(name = "Default group for automatically created users.")
	private String newUserGroup;

	/**
	 * Configures whether to use custom audiences instead of requiring the client ID as audience.
	 * <p>
	 * If {@code true}, the values configured in {@link #audiencesToValidate} are validated in the
	 * audience claim of the tokens. If {@code false}, the client ID is required
	 * to be present in the audience claim.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Validate custom audience claim instead of client ID",
			description = "When enabled, validates custom audiences instead of the client ID. "
					+ "When disabled (default), validates that the client ID is present in the token's audience claim.",
			dependentOptions = "audiencesToValidate"
	)
	public boolean useCustomAudiences = false;

	/**
	 * Comma-separated list of audience values to validate in the token's aud claim.
	 * <p>
	 * <b>Important:</b> All audiences listed here must be present in the token's audience claim.
	 * If you need to validate multiple audiences, they must ALL be present in the token.
	 * <p>
	 * Empty value = skip audience validation entirely (accepts tokens regardless of aud).
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Custom audiences to validate",
			description = "Comma-separated list of audience values to validate in the token's aud claim. "
					+ "All listed audiences must be present in the token. "
					+ "If empty, audience validation is skipped entirely."
	)
	public String audiencesToValidate = "";

	/**
	 * The scope values to request. This should always include "openid" and the fields required for user creation or
	 * mapping (e.g. "email"). For more information about the requested scope's effect and the scopes specific to your
	 * provider see your provider's documentation.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Scope",
			description = "Space-separated list of scopes to request."
	)
	public String scope = "openid email profile";

	/**
	 * Comma-separated list of extended profile claims to request from the userinfo endpoint.
	 * When set, the userinfo endpoint will be called via POST with these claims.
	 * <p>
	 * Example: "name,given_name,family_name"
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Extended profile claims",
			description = "Comma-separated list of extended profile claim names to request from the userinfo endpoint. "
					+ "When set, the userinfo endpoint will be called via POST with these claims.",
			visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES
	)
	public String extendedProfileClaims = "";

	/**
	 * Comma-separated list of audience values to request from the IdP in the authorization request.
	 * This is useful when Melnevo communicates (on a user's behalf) with other systems and
	 * uses an OIDC token for authentication.
	 */
	@JsonProperty
	@OptionFieldDescription(
			name = "Requested audiences",
			description = "Comma-separated list of audience values to request from the IdP "
					+ "in the authorization request. This is useful when Melnevo communicates "
					+ "(on a user's behalf) with other systems and uses an OIDC token for authentication.",
			visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES
	)
	public String requestedAudiences = "";

	/**
	 * Enables API authentication with JWT Bearer access tokens (RFC 9068).
	 * <p>
	 * <b>Security:</b> Tokens are verified using the provider's JWKS URI.
	 * User creation always requires {@link #autoCreateUsers} to be enabled;
	 * access tokens do not create accounts independently.
	 */
	@JsonProperty("enableAccessTokenAuth")
	@OptionFieldDescription(
			name = "Enable API authentication with JWT Bearer access tokens",
			description = "When enabled, Melnevo accepts OAuth2 JWT access tokens (RFC 9068) issued by this "
					+ "provider as Bearer credentials for API requests. If the user named in the token subject does "
					+ "not yet exist, they are created on the fly only when 'Automatically create authenticated "
					+ "users.' is enabled; otherwise the user must already exist.",
			dependentOptions = {"apiAudience", "accessTokenFormat"}
	)
	public boolean enableAccessTokenAuth = false;

	/**
	 * The audience value that identifies this Melnevo server as the OAuth resource server for API tokens.
	 * <p>
	 * Must be present in the access token's {@code aud} claim. This should be your Melnevo instance URL
	 * or a unique identifier configured in your OAuth provider as the resource/audience for Melnevo API access.
	 */
	@JsonProperty("apiAudience")
	@OptionFieldDescription(
			name = "API audience",
			description = "The audience value that identifies this Melnevo server as the OAuth resource server. "
					+ "It must be present in the access token's 'aud' claim. Configure the same value in your IdP "
					+ "as the resource/audience for Melnevo."
	)
	public String apiAudience = "";

	/**
	 * The format of the access tokens issued by this provider.
	 * <p>
	 * Use {@link EAccessTokenFormat#STANDARD} (default) for RFC 9068 compliant tokens (typ=at+jwt, client_id claim).
	 * Use {@link EAccessTokenFormat#APPLE} for Apple's token variant (typ=jwt with a token_type=A claim and azp claim).
	 */
	@JsonProperty("accessTokenFormat")
	@OptionFieldDescription(
			name = "Access token format",
			visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES,
			description = "Format of the access tokens this provider issues. "
					+ "Use 'STANDARD' for RFC 9068 tokens (typ=at+jwt, client_id claim). "
					+ "Use 'APPLE' for Apple's token variant (typ=jwt with a token_type=A claim, azp claim)."
	)
	public EAccessTokenFormat accessTokenFormat = EAccessTokenFormat.STANDARD;

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// The checks run in a fixed order (endpoints, then client settings, then access-token
		// settings), and only the first error is returned. A user fixing errors one by one sees
		// them in this order.
		String endpointError = validateEndpoints();
		if (endpointError != null) {
			return endpointError;
		}
		String clientError = validateClientSettings();
		if (clientError != null) {
			return clientError;
		}
		return validateAccessAuthToken();
	}

	/** Validates the issuer and the individual OIDC endpoints, returning the first error or {@code null}. */
	private @Nullable String validateEndpoints() {
		if (StringUtils.isEmpty(displayName)) {
			return "Provide a value for the display name of the login button!";
		}

		String issuerError = validateRequiredEndpoint(issuer, "Issuer", "Provide a value for OpenID Connect provider!");
		if (issuerError != null) {
			return issuerError;
		}

		String authError = validateRequiredEndpoint(authorizationEndpoint, "Authorization endpoint",
				"Provide a value for authorization endpoint!");
		if (authError != null) {
			return authError;
		}

		String tokenError = validateRequiredEndpoint(tokenEndpoint, "Token endpoint",
				"Provide a value for token endpoint!");
		if (tokenError != null) {
			return tokenError;
		}

		String jwksError = validateJwksUri();
		if (jwksError != null) {
			return jwksError;
		}

		String endSessionError = validateEndSessionEndpoint();
		if (endSessionError != null) {
			return endSessionError;
		}

		// With the redirect URI derived from the request, the static redirectUri is neither
		// required nor checked, so it may stay empty or hold any text.
		if (!deriveRedirectUriFromRequest) {
			return validateRequiredEndpoint(redirectUri, "Redirect URI", "Provide a value for redirect URI!");
		}
		return null;
	}

	/** Validates the client credentials, userinfo endpoint, and scope, returning the first error or {@code null}. */
	private @Nullable String validateClientSettings() {
		if (StringUtils.isEmpty(clientId)) {
			return "Provide a value for client ID!";
		}
		// The userinfo endpoint is optional; it is only checked for form when it has a value.
		if (!StringUtils.isEmpty(userinfoEndpoint)) {
			String userinfoError = validateEndpointUri(userinfoEndpoint, "Userinfo endpoint");
			if (userinfoError != null) {
				return userinfoError;
			}
		}
		if (StringUtils.isEmpty(scope)) {
			return "Scope must not be empty!";
		}
		return null;
	}

	/** Validates the access-token-auth settings, returning the first error or {@code null}. */
	private @Nullable String validateAccessAuthToken() {
		if (!enableAccessTokenAuth) {
			return null;
		}
		// The API audience is required only when access-token auth is enabled; otherwise it is
		// never checked.
		if (StringUtils.isEmpty(apiAudience)) {
			return "Provide a value for API audience! It is required when accepting "
					+ "access tokens for API authentication.";
		}
		// The APPLE format is refused while its feature toggle is off, even though the field
		// defaults to STANDARD. This covers a stored value that was saved while the toggle was on.
		if (accessTokenFormat == EAccessTokenFormat.APPLE && !EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.isEnabled()) {
			return "Invalid access token format!";
		}
		return null;
	}

	/**
	 * Validates the JWKS endpoint. Access-token auth always verifies Bearer tokens, so a missing JWKS endpoint is
	 * reported as required there. Otherwise a missing endpoint is reported as insecure.
	 */
	private @Nullable String validateJwksUri() {
		// An empty JWKS URI is always reported, but the message depends on access-token auth. With
		// it enabled, the URI is required. Without it, the message warns that signatures cannot be
		// verified.
		if (StringUtils.isEmpty(jwksUri)) {
			if (enableAccessTokenAuth) {
				return "A JWKS endpoint is required to accept access tokens for API authentication; without it, "
						+ "Bearer tokens cannot be verified and are rejected. Enter the provider's JWKS endpoint URL, "
						+ "listed as the \"jwks_uri\" value in the provider's OpenID configuration document.";
			}
			return "No JWKS endpoint is configured. This is insecure. Melnevo cannot verify the signatures of "
					+ "the tokens issued by your OpenID Connect provider. Enter the provider's JWKS endpoint URL. "
					+ "It is listed as the \"jwks_uri\" value in the provider's OpenID configuration document. "
					+ "You can save the configuration as-is to continue without signature verification, but it will "
					+ "be mandatory in a future Melnevo release.";
		}
		// A non-empty JWKS URI must meet the same scheme, host and fragment rules as every other
		// endpoint.
		return validateEndpointUri(jwksUri, "JWKS endpoint");
	}

	/** Validates the end session endpoint when used for logout, returning the first error or {@code null}. */
	private @Nullable String validateEndSessionEndpoint() {
		// The end session endpoint is only checked when it is used for logout, so it may hold
		// anything while unused.
		if (!useEndSessionEndpoint) {
			return null;
		}
		if (StringUtils.isEmpty(endSessionEndpoint)) {
			return "Provide a value for end session endpoint!";
		}
		return validateEndpointUri(endSessionEndpoint, "End session endpoint");
	}

	/** Checks that a required URI field is non-empty and a valid HTTPS URI, returning the first error or {@code null}. */
	private static @Nullable String validateRequiredEndpoint(String value, String fieldName, String emptyMessage) {
		if (StringUtils.isEmpty(value)) {
			return emptyMessage;
		}
		return validateEndpointUri(value, fieldName);
	}

	/**
	 * Validates an endpoint URI: must be parseable and must use HTTPS (a plain-HTTP URI is accepted only for
	 * localhost, or when the test-mode feature toggle is enabled).
	 */
	private static @Nullable String validateEndpointUri(String value, String fieldName) {
		URI uri;
		try {
			uri = new URI(value);
		} catch (URISyntaxException e) {
			return fieldName + " is not a valid URI: " + e.getMessage();
		}
		String scheme = uri.getScheme();
		// A relative value like "example.com/auth" parses as a URI without a scheme. This check
		// keeps it from passing as an endpoint.
		if (scheme == null) {
			return fieldName + " must include a scheme (e.g. https://).";
		}
		String host = uri.getHost();
		// A URI such as "https:foo" parses and has a scheme but no host, so it is rejected here
		// rather than later when it is used.
		if (host == null) {
			return fieldName + " must include a host.";
		}
		// The host is lower-cased before the lookup, so "LocalHost" matches. An IPv6 loopback is
		// matched only in its bracketed form "[::1]", because that is how URI.getHost returns it.
		boolean isLocalhost = LOCALHOST_HOSTS.contains(host.toLowerCase());
		boolean httpsOrAllowedHttp = "https".equalsIgnoreCase(scheme)
				|| ("http".equalsIgnoreCase(scheme) && (isLocalhost || EFeatureToggle.ENABLE_TEST_MODE.isEnabled()));
		if (!httpsOrAllowedHttp) {
			// The message differs for HTTP so the user learns that only localhost may use plain
			// HTTP. Any other scheme, such as ftp, is reported by name.
			if ("http".equalsIgnoreCase(scheme)) {
				return fieldName + " must use HTTPS. HTTP is only allowed for localhost.";
			}
			return fieldName + " must use HTTPS (found: " + scheme + ").";
		}
		if (uri.getFragment() != null) {
			return fieldName + " must not contain a fragment (#).";
		}
		return null;
	}

	@Override
	public Optional<String> buildRedirectionLink(
			String authenticatorId, URI baseUri, @Nullable String redirectionTarget, String sessionToken,
			OAuthStateIndex oAuthStateIndex) throws StorageException {
		// The query is appended with "?", which assumes the authorization endpoint has no query of
		// its own.
		StringBuilder urlBuilder = new StringBuilder(authorizationEndpoint);
		urlBuilder.append("?response_type=").append(RESPONSE_TYPE);
		// The scope is space-separated, so it is encoded here and its spaces are not sent raw.
		urlBuilder.append("&scope=").append(UrlUtils.encodeQueryParameter(scope));
		urlBuilder.append("&client_id=").append(UrlUtils.encodeQueryParameter(clientId));
		urlBuilder.append("&redirect_uri=")
				.append(UrlUtils.encodeQueryParameter(resolveRedirectUri(authenticatorId, baseUri)));
		// The state carries a CSRF token, stored for the browser's SSO session, and the redirection
		// target, or an empty string when there is none, in the form of the SAML relay state.
		String csrfToken = OAuthStateUtils.generateOAuthRequestId();
		oAuthStateIndex.storeState(csrfToken, sessionToken);
		String state = "csrf=" + csrfToken + "###url=" + StringUtils.emptyIfNull(redirectionTarget);
		urlBuilder.append("&state=").append(UrlUtils.encodeQueryParameter(state));

		// The audience parameter is only added when requested audiences are configured, and it is
		// sent as one encoded value.
		if (!StringUtils.isEmpty(requestedAudiences)) {
			urlBuilder.append("&audience=").append(UrlUtils.encodeQueryParameter(requestedAudiences));
		}

		// This option always produces a link, so the result is never empty.
		return Optional.of(urlBuilder.toString());
	}

	/**
	 * Resolves the redirect URI to use. When {@link #deriveRedirectUriFromRequest} is set, it is built from the
	 * request's base URI and this authenticator's id; otherwise the configured static {@link #redirectUri} is
	 * returned.
	 */
	public String resolveRedirectUri(String authenticatorId, URI baseUri) {
		// The static value is returned unchecked and may be null when derivation was enabled
		// during validation.
		if (!deriveRedirectUriFromRequest) {
			return redirectUri;
		}
		return UriBuilder.fromUri(baseUri).path(AUTHENTICATION_SERVICE_PATH).path(authenticatorId).build().toString();
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the issuer URL. */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * Whether {@code otherIssuer} identifies this provider. A trailing slash is ignored.
	 */
	public boolean matchesIssuer(@Nullable String otherIssuer) {
		// Null and empty strings are treated alike, so an unset issuer never matches any value.
		if (StringUtils.isEmpty(otherIssuer) || StringUtils.isEmpty(issuer)) {
			// An empty issuer on either side never matches.
			return false;
		}
		return StringUtils.stripSuffix(otherIssuer, "/").equals(StringUtils.stripSuffix(issuer, "/"));
	}

	/** Returns {@link ESsoAuthenticatorType#OPENID_CONNECT}. */
	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.OPENID_CONNECT;
	}

	/** Returns {@link #authorizationEndpoint}. */
	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	/** Returns the token endpoint. */
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	/** Returns the JWKS URI. */
	public String getJwksUri() {
		return jwksUri;
	}

	/** Returns {@link #useEndSessionEndpoint}. */
	public boolean getUseEndSessionEndpoint() {
		return useEndSessionEndpoint;
	}

	/** Returns the end session endpoint. */
	public String getEndSessionEndpoint() {
		return endSessionEndpoint;
	}

	/** Returns the configured static {@link #redirectUri}. */
	public String getRedirectUri() {
		return redirectUri;
	}

	/** Returns {@link #autoCreateUsers}. */
	public boolean getAutoCreateUsers() {
		return autoCreateUsers;
	}

	/** Returns the userinfo endpoint. */
	public String getUserinfoEndpoint() {
		return userinfoEndpoint;
	}

	/** Returns {@link #newUserGroup}. */
	public String getNewUserGroup() {
		return newUserGroup;
	}

	/** Returns {@link #usernameField}. */
	public String getUsernameField() {
		return usernameField;
	}

	/** Returns {@link #requestedAudiences}. */
	public String getRequestedAudiences() {
		return requestedAudiences;
	}

	/** Whether access token authentication is enabled. */
	public boolean getEnableAccessTokenAuth() {
		return enableAccessTokenAuth;
	}

	/** Returns {@link #apiAudience}. */
	public String getApiAudience() {
		return apiAudience;
	}

	/** Returns {@link #accessTokenFormat}. */
	public EAccessTokenFormat getAccessTokenFormat() {
		return accessTokenFormat;
	}

	/** Returns {@link #useCustomAudiences}. */
	public boolean getUseCustomAudiences() {
		return useCustomAudiences;
	}

	/** Returns {@link #audiencesToValidate}. */
	public String getAudiencesToValidate() {
		return audiencesToValidate;
	}

	/** Returns {@link #extendedProfileClaims}. */
	public String getExtendedProfileClaims() {
		return extendedProfileClaims;
	}

	/**
	 * Returns the audiences that token validation must accept.
	 *
	 * @implNote <p>If {@link #useCustomAudiences}, the trimmed comma-separated values configured in
	 * {@link #audiencesToValidate} are returned. Otherwise the {@link #clientId client ID} is required.</p>
	 */
	public Set<String> getRequiredAudiences() {
		if (!useCustomAudiences) {
			// When custom audiences are off, the client ID is the only required audience, whatever
			// audiencesToValidate holds.
			return Set.of(clientId);
		}
		// Each comma-separated entry is trimmed and collected into a set, so " a, b ,a" yields
		// {"a", "b"}. Duplicates collapse, and the order of entries is not kept.
		return Arrays.stream(audiencesToValidate.split(","))
				.map(String::trim)
				.filter(audience -> !audience.isEmpty())
				.collect(Collectors.toSet());
	}

	/** Whether a client secret is configured. */
	public boolean hasClientSecret() {
		// A null secret and an empty secret both count as no secret.
		return !StringUtils.isEmpty(clientSecret);
	}

}
