/*
 * Serves the OpenID Connect REST endpoints: issuer endpoint discovery, back-channel logout, and
 * the authorization-code login callback. On login, the state is parsed and its CSRF token checked
 * before a connector is chosen. The code is then exchanged for tokens, and the ID token's
 * signature, type and claims are verified. User info is then fetched, a username derived, and the
 * user found or auto-created. Finally the user and the OpenID session data are stored before the
 * SSO response is built. Back-channel logout reads the sub and sid stored at login from
 * OpenIdSessionIndex, invalidates the matching session and removes that data. Login failures
 * become 302 redirects carrying an error code, while logout failures become 400 responses.
 */
package com.melnevo.service.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.JwtUtils;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.openid.IJwkSourceResolver;
import com.melnevo.core.authenticate.openid.IAppleOpenIdUserInfo;
import com.melnevo.core.authenticate.openid.IOpenIdRestClient;
import com.melnevo.core.authenticate.openid.IOpenIdUserInfo;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.authenticate.openid.OpenIdUserUtils;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.authenticate.saml.SamlAuthenticationService;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Rest endpoint for the authentication using OpenID.
 */
@Path("api/auth/openid")
public class OpenIdAuthenticationService extends SsoAuthenticationServiceBase {

	/**
	 * Besides the service's own messages, this logger is handed to every Retrofit client as its
	 * interaction logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Sent as the grant type to the token endpoint by both the confidential and the public client
	 * requests in requestTokens.
	 */
	private static final String AUTHORIZATION_CODE_GRANT = "authorization_code";
	/** Generic error message shown to the user when the SSO login via OpenID fails */
	private static final String OIDC_LOGIN_ERROR_MESSAGE = "Failed to login via OpenID Connect. "
			+ "Please check the server logs or contact your administrator.";

	/**
	 * Turns a connector's JWKS URI into a key source; it is read only by
	 * verifyTokenSignatureAndExtractClaims.
	 */
	@Inject
	@VisibleForTesting
	private IJwkSourceResolver jwkSourceResolver;

	/**
	 * Replaces the injected resolver, so signature checks can run against a supplied key source.
	 */
	@TestOnly
	public void setJwkSourceResolver(IJwkSourceResolver jwkSourceResolver) {
		this.jwkSourceResolver = jwkSourceResolver;
	}

	/**
	 * Retrieves the OpenID endpoints from a given issuer URL automatically
	 */
	@GET
	@Path("issuer-endpoints")
	@Operation(summary = "Retrieves OpenID endpoints", description = "Tries to retrieve all Melnevo-relevant endpoints from the issuer URL.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public IOpenIdRestClient.OpenIdEndpointInfo getOpenIdEndpoints(@QueryParam("issuer") String issuer) {
		// The client uses the issuer URL as its base and sends no credentials; a
		// ServiceCallException is turned into a 500 whose message names the issuer.
		try {
			IOpenIdRestClient discovery = Retrofit.builder(issuer).withInteractionLogger(LOGGER).withNoAuthentication()
					.build().create(IOpenIdRestClient.class);
			return discovery.getConfiguration();
		} catch (ServiceCallException ex) {
			throw new ServerErrorException(
					"OpenID configuration could not be retrieved from " + issuer + ". "
					+ "Please check that the URL is correct or define the endpoints manually.",
					Response.Status.INTERNAL_SERVER_ERROR, ex);
		}
	}

	/**
	 * Logs out a user from Melnevo. This request originates from the OpenID Identity Provider (IdP) used to
	 * originally log in the user and is triggered when the user logs out at the IdP.
	 */
	@POST
	@Path("logout")
	@Operation(summary = "Back channel logout for OpenID", description = "Logs out a user from Melnevo. This request originates from the OpenID Identity Provider (IdP) used to originally log in the user and is triggered when the user logs out at the IdP.", operationId = "openIdLogout")
	@RequiresNoLogin
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response logoutOpenId(@Parameter(description = "The OpenID Connect back-channel logout token.", required = true) @FormParam("logout_token") String logoutToken,
			@Context ContainerRequestContext requestContext) {
		requestContext.setProperty("cache-control", "no-store");

		// A null or empty token is refused before any parsing is attempted.
		if (StringUtils.isEmpty(logoutToken)) {
			return Response.status(Status.BAD_REQUEST).entity("Invalid logout request. Missing logout_token parameter.")
					.build();
		}

		try {
			// The issuer is read from the token before its signature is checked; it only selects
			// the connector whose keys verify the token at the next steps.
			String issuer = JWTParser.parse(logoutToken).getJWTClaimsSet().getIssuer();
			OpenIdAuthenticationOption connectOption = findConnectorByIssuer(issuer);
			if (connectOption == null) {
				LOGGER.error("Logout failed: issuer '{}' from the logout token not found.", issuer);
				return Response.status(Status.BAD_REQUEST)
						.entity("Invalid logout request. Consult server logs for details.").build();
			}
			// When no JWKS URI is set, verifyTokenSignatureAndExtractClaims would check only the
			// token type, so logout refuses here rather than accept an unverified token.
			if (StringUtils.isEmpty(connectOption.jwksUri)) {
				LOGGER.error("Logout failed: no JWKS URI configured for issuer '{}', the logout token signature cannot be verified.", issuer);
				return Response.status(Status.BAD_REQUEST)
						.entity("Invalid logout request. Consult server logs for details.").build();
			}
			// JwtSignatureValidationException extends BadJWTException, so a bad signature or type
			// ends in the 400 response of the catch below.
			JWTClaimsSet claims = verifyTokenSignatureAndExtractClaims(logoutToken, connectOption,
					JwtUtils.LOGOUT_TOKEN_TYPE_VERIFIER);
			JwtUtils.verifyOidcLogoutTokenClaims(claims, connectOption);

			OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);

			Optional<String> invalidatedUser = getUserToLogout(claims, openIdSessionIndex);
			// An unknown sub and sid still yield 200, so a logout for a session this server never
			// stored is not treated as an error.
			if (invalidatedUser.isEmpty()) {
				return Response.ok().build();
			}

			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
			// The user's session is invalidated first, then the OpenID data is dropped; a repeated
			// logout token for that user then finds nothing and returns 200.
			UserUtils.invalidateUserSession(invalidatedUser.get(), sessionIndex,
					serviceInfo.getMessageBroker());
			openIdSessionIndex.removeDataByUsername(invalidatedUser.get());
			return Response.ok().build();
		} catch (ParseException | BadJWTException | StorageException e) {
			LOGGER.error("Logout failed for logout token", e);
			return Response.status(Status.BAD_REQUEST).entity("Logout failed. Consult server logs for details.")
					.build();
		}
	}

	/**
	 * Looks up the user by the sub claim first and falls back to sid only if sub is empty or
	 * unmatched. For example, sub "abc" with no match and sid "s1" mapped to user "jo" gives "jo";
	 * if both claims are empty the result is empty. getStringClaim throws ParseException when
	 * either claim is not a string.
	 */
	private static Optional<String> getUserToLogout(JWTClaimsSet claims, OpenIdSessionIndex openIdSessionIndex) throws ParseException, StorageException {
		String jwtSubject = claims.getStringClaim("sub");
		String jwtSessionId = claims.getStringClaim("sid");

		Optional<String> invalidatedUser = Optional.empty();
		if (!StringUtils.isEmpty(jwtSubject)) {
			invalidatedUser = openIdSessionIndex.getUserForSub(jwtSubject);
		}
		if (invalidatedUser.isEmpty() && !StringUtils.isEmpty(jwtSessionId)) {
			invalidatedUser = openIdSessionIndex.getUserForSid(jwtSessionId);
		}
		return invalidatedUser;
	}

	/**
	 * Handles the redirection of the OpenID Connect authentication.
	 */
	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. Uses the first OpenID connector for the authentication.")
	@RequiresNoLogin
	public Response authenticateWithoutServerName(@Parameter(description = "The authentication code from OpenID.", required = true) @QueryParam("code") String code,
											@Parameter(description = "The state that was passed to OpenID.") @QueryParam("state") String state,
											@Context ContainerRequestContext requestContext)
            throws StorageException, AuthenticationToolException {
		// A null server name lets determineConnectOption choose the connector, and the chosen
		// connector's name is used from then on.
		return authenticateWithOpenId(null, code, state, requestContext);
	}

	/**
	 * Handles the redirection of the OpenID Connect authentication with a given authenticator
	 */
	@GET
	@Path("authenticate/{serverName}")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. Uses the OpenID connector with the specified name for the authentication.")
	@RequiresNoLogin
	public Response authenticateWithOpenId(@PathParam("serverName") String serverName,
										   @Parameter(description = "The authentication code from OpenID.", required = true) @QueryParam("code") String code,
										   @Parameter(description = "The state that was passed to OpenID.") @QueryParam("state") String state,
										   @Context ContainerRequestContext requestContext)
            throws StorageException, AuthenticationToolException {
		// The state holds the CSRF token and the redirection target in the form of the SAML relay state. CSRF is
		// checked before the connector is loaded or the code is exchanged for tokens.
		Map<String, String> stateParameters = SamlAuthenticationService.parseRelayState(state);
		// Reads the "csrf" entry of the parsed state; this check runs before the connector is
		// loaded and before the code is exchanged for tokens.
		validateCsrfToken(stateParameters.get("csrf"), requestContext);
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class);

		// Yields the connector's name paired with its option.
		Pair<String, OpenIdAuthenticationOption> connectOptionWithName = AuthenticationToolUtils.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), serverName, index, OpenIdAuthenticationOption.class);

		// The resolved name is needed because it feeds resolveRedirectUri and is stored as the
		// authenticator name in the login data.
		if (serverName == null) {
			serverName = connectOptionWithName.getFirst();
		}
		OpenIdAuthenticationOption connectOption = connectOptionWithName.getSecond();

		try {
			IOpenIdRestClient.TokenResponse tokenResponse = requestTokens(code, serverName, connectOption, serviceInfo.getRequestBaseUri());
			Optional<User> userOptional = getOrCreateAuthenticatedUser(tokenResponse, connectOption,
					serviceInfo.getMessageBroker(), serverName);
			// Empty means no username could be derived, or the user is unknown and auto-creation
			// is off; both redirect with the code OpenIdMelnevoUser.
			if (userOptional.isEmpty()) {
				LOGGER.warn("OIDC login denied for issuer '{}' (server name: '{}', auto-create users: {}): no matching Melnevo user found",
						connectOption.getIssuer(), serverName, connectOption.getAutoCreateUsers());
				throw new jakarta.ws.rs.RedirectionException("Failed to login via OpenID Connect. "
						+ "Please check your configuration or contact your administrator.", 302, buildErrorURI("OpenIdMelnevoUser"));
			}
			// The "url" entry of the state is the redirect target after login.
			return buildSsoResponse(userOptional.get(), stateParameters.get("url"));
		} catch (JwtSignatureValidationException e) {
			LOGGER.error("OIDC login failed for issuer '{}': JWT signature validation failed. "
					+ "Verify the configured JWKS URI.", connectOption.getIssuer(), e);
			throw new jakarta.ws.rs.RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302, buildErrorURI("OpenIdJwtValidationError"));
		} catch (ServiceCallException e) {
			LOGGER.error("OIDC login failed for issuer '{}': communication with the OpenID Connect service failed.", connectOption.getIssuer(), e);
			throw new jakarta.ws.rs.RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302, buildErrorURI("OpenIdServiceCallError"));
		} catch (IOException | ParseException | BadJWTException e) {
			LOGGER.error("OIDC login failed for issuer '{}': response from the OpenID Connect service could not be processed.", connectOption.getIssuer(), e);
			throw new jakarta.ws.rs.RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302, buildErrorURI("OpenIdSerializationError"));
		} catch (RedirectionException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("OIDC login failed for issuer '{}': unexpected error.", connectOption.getIssuer(), e);
			throw new jakarta.ws.rs.RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302, buildErrorURI("OpenIdSerializationError"));
		}
	}

	/**
	 * A missing SSO cookie counts as a CSRF failure; when enforcement is disabled it is logged and
	 * the login continues. A token not stored for the cookie's session is refused with 403.
	 */
	private void validateCsrfToken(@Nullable String csrfToken, ContainerRequestContext requestContext)
			throws StorageException {
		// performCsrfValidation signals a failed check with IllegalArgumentException; a
		// StorageException is not caught and propagates to the caller.
		try {
			performCsrfValidation(csrfToken, requestContext);
		} catch (IllegalArgumentException e) {
			// With enforcement disabled the failure is only logged and the login proceeds.
			if (isCsrfEnforcementDisabled()) {
				LOGGER.warn("CSRF validation failed for OpenID Connect login. Enforcement is disabled. Allowing login.", e);
				return;
			}
			LOGGER.error("CSRF validation failed for OpenID Connect login. Aborting login.", e);
			throw new RedirectionException("Failed to login via OpenID Connect.", 302, buildErrorURI("OpenIdCsrf"));
		}
	}

	/**
	 * The order is fixed: verify the ID token's signature and then its claims, then fetch user
	 * info with the access token, derive the username, and resolve the user. Login data is
	 * recorded only once a user exists. Any verification failure throws before user info is
	 * requested.
	 */
	private Optional<User> getOrCreateAuthenticatedUser(IOpenIdRestClient.TokenResponse tokenResponse,
								OpenIdAuthenticationOption connectOption, IMessageBroker messageBroker, String authenticatorName) throws StorageException, ServiceCallException, ParseException, BadJWTException {
		JWTClaimsSet claims = verifyTokenSignatureAndExtractClaims(tokenResponse.idToken(), connectOption, JwtUtils.ID_TOKEN_TYPE_VERIFIER);
		JwtUtils.verifyOidcIdTokenClaims(claims, connectOption);
		IOpenIdUserInfo userInfo = OpenIdUserUtils.fetchUserInfo(connectOption, tokenResponse.accessToken());
		String userName = extractUsername(claims, userInfo, connectOption);
		if (userName == null) {
			return Optional.empty();
		}
		Optional<User> userOpt = resolveUser(userName, claims, userInfo, connectOption);
		if (userOpt.isEmpty()) {
			return Optional.empty();
		}
		User melnevoUser = userOpt.get();
		recordUserLogin(melnevoUser, claims, tokenResponse, messageBroker, authenticatorName);
		return Optional.of(melnevoUser);
	}

	/**
	 * A value from the ID token wins over one from the extended user info. For example, if
	 * usernameField is "email", the token lacks it and Apple user info has "a@b", the result is
	 * "a@b"; if both have it, the token's value is used.
	 */
	private static @Nullable String extractUsername(JWTClaimsSet claims, IOpenIdUserInfo userInfo, OpenIdAuthenticationOption connectOption) throws ParseException {
		String usernameField = connectOption.getUsernameField();
		String usernameFromJwt = getUsernameFromClaims(claims, usernameField);
		String usernameFromExtended = getUsernameFromExtendedClaims(userInfo, usernameField, usernameFromJwt);
		return usernameFromJwt != null ? usernameFromJwt : usernameFromExtended;
	}

	private static String getUsernameFromClaims(JWTClaimsSet claims, String usernameField) throws ParseException {
		// getStringClaim returns null when the claim is absent and throws ParseException when it
		// is not a string.
		String usernameFromJwt = claims.getStringClaim(usernameField);
		return usernameFromJwt;
	}

	private static @Nullable String getUsernameFromExtendedClaims(IOpenIdUserInfo userInfo, String usernameField, String usernameFromJwt) {
		String usernameFromExtended = null;
		// Only IAppleOpenIdUserInfo carries extended claims; for any other user info type the JWT
		// value is returned unchanged.
		if (userInfo instanceof IAppleOpenIdUserInfo appleOpenIdUserInfo) {
			Map<String, Object> extendedClaims = appleOpenIdUserInfo.extendedClaims();
			if (extendedClaims != null) {
				Object value = extendedClaims.get(usernameField);
				if (value != null) {
					// toString lets non-string claim values, such as numbers, serve as usernames.
					usernameFromExtended = value.toString();
				}
			}
		}
		if (usernameFromExtended != null) {
			return usernameFromExtended;
		}
		return usernameFromJwt;
	}

	private Optional<User> resolveUser(String userName,
	                                                  JWTClaimsSet claims, IOpenIdUserInfo userInfo, OpenIdAuthenticationOption connectOption)
			throws StorageException, ParseException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// Users are looked up by the derived username exactly as the claim provided it.
		User melnevoUser = userIndex.getUser(userName);
		if (melnevoUser == null) {
			// With auto-creation off, an unknown user ends the login as denied instead of creating
			// an account.
			if (!connectOption.getAutoCreateUsers()) {
				return Optional.empty();
			}
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
			// The group index is passed so the new user can be placed in groups derived from the
			// claims and user info.
			melnevoUser = OpenIdUserUtils.createNewUser(userName, claims,
					userInfo, connectOption, groupIndex);
		}
		return Optional.of(melnevoUser);
	}

	private void recordUserLogin(User melnevoUser, JWTClaimsSet claims, IOpenIdRestClient.TokenResponse tokenResponse, IMessageBroker messageBroker, String authenticatorName) throws StorageException, ParseException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// The user is written on every login; this is also where a newly created user is first
		// persisted.
		userIndex.setUser(melnevoUser, messageBroker);
		// sid is optional in the ID token and may be null.
		String sid = claims.getStringClaim("sid");
		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		// Back-channel logout queries this index by the sub and sid recorded here to find the user
		// to log out.
		openIdSessionIndex.storeLoginDataForUser(melnevoUser.getUsername(),
				new OpenIdSessionIndex.LoginData(claims.getSubject(), sid, authenticatorName));
		openIdSessionIndex.storeIdTokenForUser(melnevoUser.getUsername(), tokenResponse.idToken());
		// A refresh token is stored only when the token endpoint returned one.
		if (tokenResponse.refreshToken() != null) {
			openIdSessionIndex.storeRefreshTokenForUser(melnevoUser.getUsername(),
					tokenResponse.refreshToken());
		}
	}

	/**
	 * Performs a request to OpenID Connect to validate and obtain tokens.
	 *
	 * @param authenticationCode
	 *            the authentication code obtained from OpenID
	 * @param applicationDescription
	 *            the OpenID connector option to retrieve the client id and secret from
	 * @param baseUri
	 *            the base path to the service
	 * @return the token response of the token endpoint
	 * @throws ServiceCallException
	 *             if calculating the response has failed
	 */
	private static IOpenIdRestClient.TokenResponse requestTokens(String authenticationCode, String authenticatorId,
			OpenIdAuthenticationOption applicationDescription, URI baseUri)
			throws ServiceCallException, IOException {
		// The issuer is only the client's base URL; the configured token endpoint is passed
		// explicitly on each call.
		IOpenIdRestClient client = Retrofit.builder(applicationDescription.getIssuer()).withNoAuthentication()
				.withInteractionLogger(LOGGER).build().create(IOpenIdRestClient.class);
		String tokenEndpoint = applicationDescription.getTokenEndpoint();
		// Under OAuth 2.0, the redirect URI in the token request must match the one used in the
		// authorization request, so it is derived from the same authenticator name and base URI.
		String redirectUri = applicationDescription.resolveRedirectUri(authenticatorId, baseUri);
		String clientId = applicationDescription.clientId;
		// A connector with a client secret sends it with the code; one without uses the
		// public-client request.
		if (applicationDescription.hasClientSecret()) {
			return client.validateAndObtainTokens(tokenEndpoint, AUTHORIZATION_CODE_GRANT, redirectUri, clientId,
					applicationDescription.clientSecret, authenticationCode);
		}
		// Public client without a client secret
		return client.validateAndObtainTokensPublicClient(tokenEndpoint, AUTHORIZATION_CODE_GRANT, redirectUri,
				clientId, authenticationCode);
	}

	/**
	 * Finds the OpenID connector whose issuer matches the given issuer.
	 */
	private @Nullable OpenIdAuthenticationOption findConnectorByIssuer(@Nullable String issuer)
			throws StorageException {
		// A missing issuer finds no connector, which the logout endpoint answers with 400.
		if (StringUtils.isEmpty(issuer)) {
			return null;
		}
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		Map<String, IOption> options = ServerOptionRegistry.getServerMultiOptionAll(
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), optionIndex);
		// The first matching connector in the map's iteration order wins, and options of other
		// types are skipped.
		for (IOption option : options.values()) {
			if (option instanceof OpenIdAuthenticationOption connectOption) {
				if (connectOption.matchesIssuer(issuer)) {
					return connectOption;
				}
			}
		}
		return null;
	}

	/**
	 * Extracts the claims from the given token or throws if the signature or type is invalid.
	 */
	@VisibleForTesting
	JWTClaimsSet verifyTokenSignatureAndExtractClaims(String token, OpenIdAuthenticationOption option,
	                                                  JOSEObjectTypeVerifier<SecurityContext> typeVerifier)
			throws JwtSignatureValidationException, ParseException {
		try {
			// Without a JWKS URI only the token type is verified, not the signature; logout never
			// reaches this branch because it checks the URI first.
			if (StringUtils.isEmpty(option.jwksUri)) {
				LOGGER.debug("No JWKS URI configured, skipping JWT signature validation.");
				return JwtUtils.verifyJwtType(token, typeVerifier);
			}
			JWKSource<SecurityContext> keySource = jwkSourceResolver.resolve(option.jwksUri);
			// SignedJWT.parse throws ParseException for a token that is not signed; that exception
			// propagates unwrapped.
			return JwtUtils.verifyJwtSignature(SignedJWT.parse(token), keySource, typeVerifier);
		} catch (BadJOSEException | JOSEException | MalformedURLException e) {
			throw new JwtSignatureValidationException("JWT signature or type validation failed", e);
		}
	}

	/**
	 * Exception that is thrown when the signature of the JWT cannot be validated.
	 */
	@VisibleForTesting
	static class JwtSignatureValidationException extends BadJWTException {
		private static final long serialVersionUID = -1661424856263394124L;

		/**
		 * As a BadJWTException subtype, it is caught wherever BadJWTException is, unless a caller
		 * catches this type first, as the login callback does.
		 */
		JwtSignatureValidationException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
