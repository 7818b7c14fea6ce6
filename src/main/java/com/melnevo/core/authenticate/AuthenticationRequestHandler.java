package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.authenticate.openid.EAccessTokenFormat;
import com.melnevo.core.authenticate.openid.IJwkSourceResolver;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.IMultiPartFormDataProvider;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Authenticates service requests: by the session cookie of a web login (with a CSRF check for changing requests), by
 * HTTP basic authentication with an access key, or by a bearer token (JWT) of the configured issuers. Also creates,
 * prolongs and removes login sessions.
 */
public class AuthenticationRequestHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The lifetime of a session of a regular login; it is prolonged by each request. */
	private static final Duration SHORT_SESSION_DURATION = Duration.ofHours(12);

	/** The lifetime of a session of a login that asked to stay logged in. */
	private static final Duration LONG_SESSION_DURATION = Duration.ofDays(30);

	/** The header with which changing requests of web sessions send the CSRF token. */
	private static final String CSRF_HEADER = "X-CSRF-Token";

	/** The form parameter with which HTML forms send the CSRF token. */
	private static final String CSRF_FORM_PARAMETER = "csrfToken";

	/** The methods that do not change anything and need no CSRF token. */
	private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS");

	/** The id of the server option with the issuers of bearer tokens. */
	private static final String BEARER_TOKEN_OPTION_ID = "auth.bearer_token";

	/** The prefix of bearer credentials in the authorization header. */
	private static final String BEARER_PREFIX = "Bearer ";

	/** The global storage. */
	private final GlobalStorageSystem globalStorageSystem;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** Provides the keys of OpenID Connect providers. */
	private final IJwkSourceResolver jwkSourceResolver;

	/** The name of the session cookie, which contains the port so that servers on one host do not collide. */
	private final String sessionCookieName;

	/** The name of the cookie with the CSRF token, readable by the web client. */
	private final String csrfCookieName;

	/** Constructor. */
	public AuthenticationRequestHandler(GlobalStorageSystem globalStorageSystem, int port,
			ServerConfiguration serverConfiguration, IMessageBroker messageBroker,
			IJwkSourceResolver jwkSourceResolver) {
		this.globalStorageSystem = globalStorageSystem;
		this.serverConfiguration = serverConfiguration;
		this.jwkSourceResolver = jwkSourceResolver;
		sessionCookieName = "melnevo-session-" + port;
		csrfCookieName = "melnevo-csrf-" + port;
	}

	/**
	 * Returns the user of the request, or {@code null} if the request is not authenticated. The form data provider
	 * (may be {@code null}) gives access to the CSRF token of HTML form posts.
	 */
	public @Nullable User authenticate(ContainerRequestContext requestContext,
			@Nullable IMultiPartFormDataProvider formDataProvider) {
		try {
			Optional<SessionIndex.Session> session = getValidSession(requestContext, openSessionIndex());
			if (session.isPresent()) {
				if (!isCsrfTokenValid(requestContext, formDataProvider, session.get())) {
					LOGGER.warn("Rejected request of user '{}' without valid CSRF token.", session.get().username());
					return null;
				}
				return getSessionUser(session.get());
			}
			Optional<Pair<String, String>> basicCredentials = getBasicCredentials(requestContext);
			String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
			User bearerUser = authenticateBearer(requestContext, authorization, basicCredentials.orElse(null));
			if (bearerUser != null) {
				return bearerUser;
			}
			if (basicCredentials.isPresent()) {
				return authenticateViaEncryptedAccessToken(basicCredentials.get().getFirst(),
						basicCredentials.get().getSecond());
			}
		} catch (StorageException e) {
			LOGGER.error("Could not authenticate request: " + e.getMessage(), e);
		}
		return null;
	}

	/** Returns the user if the access key is one of the user's keys and the user may use access keys. */
	public @Nullable User authenticateViaEncryptedAccessToken(String username, String accessKey)
			throws StorageException {
		User user = globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(username);
		if (user == null || !AuthenticationManager.canUserLoginViaAccessKey(user) || !AccessKeyHandler
				.isValidAccessKey(username, accessKey,
						globalStorageSystem.openGlobalIndex(EncryptedAccessKeyIndex.class))) {
			return null;
		}
		return user;
	}

	/** Returns whether the request was authenticated with a bearer token. */
	public boolean isAuthenticatedViaBearerToken(ContainerRequestContext requestContext) throws StorageException {
		if (getValidSession(requestContext, openSessionIndex()).isPresent()) {
			return false;
		}
		return authenticateBearer(requestContext, requestContext.getHeaderString(HttpHeaders.AUTHORIZATION),
				getBasicCredentials(requestContext).orElse(null)) != null;
	}

	/** Returns whether any issuer of bearer tokens is configured. */
	public boolean isBearerAuthenticationConfigured() throws StorageException {
		return BearerAuthenticationHelper.isAdminLoginEnabled() || !getBearerTokenOptions().isEmpty()
				|| getOpenIdOptions().stream().anyMatch(option -> option.enableAccessTokenAuth);
	}

	/**
	 * Authenticates with the bearer tokens of the admin login, the configured issuers and OpenID providers; a stored
	 * user must be one whose authenticator allows access keys.
	 */
	private @Nullable User authenticateBearer(ContainerRequestContext requestContext,
			@Nullable String authorization, @Nullable Pair<String, String> basicCredentials)
			throws StorageException {
		Optional<BearerAuthenticationHelper> adminLogin = BearerAuthenticationHelper.getAdminLoginInstance();
		if (adminLogin.isPresent()) {
			User user = adminLogin.get().authenticate(authorization, basicCredentials);
			if (user != null) {
				return user;
			}
		}
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		for (BearerTokenAuthenticationOption option : getBearerTokenOptions()) {
			String token = findBearerToken(requestContext, option.getAdditionalHeaders());
			Optional<BearerAuthenticationHelper> helper = BearerAuthenticationHelper.create(option.getPublicKey());
			if (token == null || helper.isEmpty()) {
				continue;
			}
			try {
				String username = helper.get().getUserNameFromJWT(token, option);
				if (username != null && AuthenticationManager.canUserLoginViaAccessKey(userIndex.getUser(username))) {
					return userIndex.getUser(username);
				}
			} catch (ParseException | JOSEException | BadJOSEException e) {
				LOGGER.debug("Bearer token rejected: {}", e.getMessage());
			}
		}
		String token = findBearerToken(requestContext, List.of());
		if (token == null) {
			return null;
		}
		for (OpenIdAuthenticationOption option : getOpenIdOptions()) {
			if (option.enableAccessTokenAuth && !StringUtils.isEmpty(option.jwksUri)) {
				User user = authenticateOpenIdAccessToken(token, option, userIndex);
				if (AuthenticationManager.canUserLoginViaAccessKey(user)) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * Checks an access token of an OpenID Connect provider (RFC 9068, or Apple's variant) and returns its existing
	 * user.
	 */
	private @Nullable User authenticateOpenIdAccessToken(String token, OpenIdAuthenticationOption option,
			UserIndex userIndex) throws StorageException {
		try {
			SignedJWT jwt = SignedJWT.parse(token);
			if (!option.matchesIssuer(jwt.getJWTClaimsSet().getIssuer())) {
				return null;
			}
			DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
			JOSEObjectType expectedType = new JOSEObjectType("at+jwt");
			if (option.accessTokenFormat == EAccessTokenFormat.APPLE) {
				expectedType = JOSEObjectType.JWT;
			}
			processor.setJWSTypeVerifier(new com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier<>(expectedType));
			processor.setJWSKeySelector(new JWSVerificationKeySelector<>(jwt.getHeader().getAlgorithm(),
					jwkSourceResolver.resolve(option.jwksUri)));
			JwtClaimsVerifier.Builder verifier = JwtClaimsVerifier.builder().clockSkew(Duration.ofSeconds(30))
					.requireExpiration();
			if (!StringUtils.isEmpty(option.apiAudience)) {
				verifier.requireContainedInAudience(option.apiAudience);
			}
			processor.setJWTClaimsSetVerifier(verifier.build());
			JWTClaimsSet claims = processor.process(jwt, null);
			if (option.accessTokenFormat == EAccessTokenFormat.APPLE && !"A".equals(claims.getStringClaim("token_type"))) {
				return null;
			}
			String username = claims.getStringClaim(option.usernameField);
			if (username == null) {
				return null;
			}
			return userIndex.getUser(username);
		} catch (ParseException | JOSEException | BadJOSEException | IOException e) {
			LOGGER.debug("Access token rejected: {}", e.getMessage());
			return null;
		}
	}

	/** Returns the bearer token from the authorization header or one of the further headers. */
	private static @Nullable String findBearerToken(ContainerRequestContext requestContext,
			List<String> additionalHeaders) {
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		if (authorization != null && authorization.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
			return authorization.substring(BEARER_PREFIX.length()).trim();
		}
		for (String header : additionalHeaders) {
			String value = requestContext.getHeaderString(header);
			if (!StringUtils.isEmpty(value)) {
				return StringUtils.stripPrefix(value, BEARER_PREFIX).trim();
			}
		}
		return null;
	}

	/** Returns the configured issuers of bearer tokens. */
	private List<BearerTokenAuthenticationOption> getBearerTokenOptions() throws StorageException {
		List<BearerTokenAuthenticationOption> options = new ArrayList<>();
		for (IOption option : ServerOptionRegistry.getServerMultiOptionAll(BEARER_TOKEN_OPTION_ID,
				openServerOptionIndex()).values()) {
			options.add((BearerTokenAuthenticationOption) option);
		}
		return options;
	}

	/** Returns the configured OpenID Connect providers. */
	private List<OpenIdAuthenticationOption> getOpenIdOptions() throws StorageException {
		List<OpenIdAuthenticationOption> options = new ArrayList<>();
		for (IOption option : ServerOptionRegistry.getServerMultiOptionAll(
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), openServerOptionIndex()).values()) {
			options.add((OpenIdAuthenticationOption) option);
		}
		return options;
	}

	/** Returns user name and password of HTTP basic authentication, if present. */
	private static Optional<Pair<String, String>> getBasicCredentials(ContainerRequestContext requestContext) {
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return Optional.empty();
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
		int separator = decoded.indexOf(':');
		if (separator < 0) {
			return Optional.empty();
		}
		return Optional.of(new Pair<>(decoded.substring(0, separator), decoded.substring(separator + 1)));
	}

	/**
	 * Returns the user of the session if his authenticator allows interactive logins; for sessions of bearer logins
	 * the (not stored) administrator of the token.
	 */
	private @Nullable User getSessionUser(SessionIndex.Session session) throws StorageException {
		if (BearerAuthenticationHelper.BEARER_SESSION_SUFFIX.equals(session.suffix())) {
			return BearerAuthenticationHelper.createAdminUser(session.username());
		}
		User user = globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(session.username());
		return AuthenticationManager.canUserLoginInteractively(user) ? user : null;
	}

	/** Returns whether a changing request carries the CSRF token of its session. */
	private static boolean isCsrfTokenValid(ContainerRequestContext requestContext,
			@Nullable IMultiPartFormDataProvider formDataProvider, SessionIndex.Session session) {
		if (SAFE_METHODS.contains(requestContext.getMethod())) {
			return true;
		}
		String token = requestContext.getHeaderString(CSRF_HEADER);
		if (token == null && formDataProvider != null) {
			token = formDataProvider.getParameter(CSRF_FORM_PARAMETER).orElse(null);
		}
		return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
				session.csrfToken().getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the valid session of the session cookie of the request. */
	private Optional<SessionIndex.Session> getValidSession(ContainerRequestContext requestContext,
			SessionIndex sessionIndex) throws StorageException {
		return getValidSession(requestContext.getCookies(), sessionIndex);
	}

	/** Returns the valid session of the session cookie among the cookies. */
	private Optional<SessionIndex.Session> getValidSession(Map<String, Cookie> cookies, SessionIndex sessionIndex)
			throws StorageException {
		Cookie cookie = cookies.get(sessionCookieName);
		if (cookie == null) {
			return Optional.empty();
		}
		SessionIndex.Session session = sessionIndex.getSession(cookie.getValue());
		if (session == null || !session.duration().isSessionActive()) {
			return Optional.empty();
		}
		return Optional.of(session);
	}

	/** Returns whether the request has the cookie of a valid session. */
	public boolean hasValidSessionCookie(ContainerRequestContext requestContext, SessionIndex sessionIndex)
			throws StorageException {
		return getValidSession(requestContext, sessionIndex).isPresent();
	}

	/** Returns when the session of the request expires, if it has a valid one. */
	public Optional<Instant> getSessionCookieExpiration(ContainerRequestContext requestContext,
			SessionIndex sessionIndex) throws StorageException {
		return getSessionDuration(requestContext, sessionIndex).map(SessionDuration::expiration);
	}

	/** Returns the lifetime of the session of the request, if it has a valid one. */
	public Optional<SessionDuration> getSessionDuration(ContainerRequestContext requestContext,
			SessionIndex sessionIndex) throws StorageException {
		return getValidSession(requestContext, sessionIndex).map(SessionIndex.Session::duration);
	}

	/** Returns the CSRF token of the session of the request, or an empty string if it has none. */
	public String getCsrfToken(ContainerRequestContext requestContext) {
		try {
			return getValidSession(requestContext, openSessionIndex()).map(SessionIndex.Session::csrfToken)
					.orElse("");
		} catch (StorageException e) {
			LOGGER.error("Could not read the session: " + e.getMessage(), e);
			return "";
		}
	}

	/** Creates a session of the user and returns the response with its cookies. */
	public Response createSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
			HttpHeaders httpHeaders, ServerConfiguration configuration, SessionIndex sessionIndex,
			boolean stayLoggedIn) throws StorageException {
		return createSessionCookieHeader(user, responseBuilder, httpHeaders.getRequestHeaders(), configuration,
				sessionIndex, getSessionLength(stayLoggedIn), null);
	}

	/**
	 * Creates a session of the user with the given lifetime and suffix (which names how the session was created)
	 * and returns the response with its cookies.
	 */
	public Response createSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
			MultivaluedMap<String, String> requestHeaders, ServerConfiguration configuration,
			SessionIndex sessionIndex, Duration sessionLength, @Nullable String suffix) throws StorageException {
		URI baseUri = URI.create(StringUtils.ensureEndsWith(
				StringUtils.ensureStartsWith(configuration.getUrlPrefix(), "/"), "/"));
		boolean secure = "https".equalsIgnoreCase(requestHeaders.getFirst("X-Forwarded-Proto"))
				|| (configuration.isHttpsConfigured() && !configuration.isHttpConfigured());
		SessionDuration duration = new SessionDuration(Instant.now().plus(sessionLength),
				sessionLength.compareTo(SHORT_SESSION_DURATION) > 0);
		for (NewCookie cookie : createCookies(user, baseUri, sessionIndex, suffix, duration, secure)) {
			responseBuilder.cookie(cookie);
		}
		return responseBuilder.build();
	}

	/** Creates a session of the user and adds its cookies to the response. */
	public Response.ResponseBuilder setSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
			URI baseUri, SessionIndex sessionIndex, boolean stayLoggedIn) throws StorageException {
		SessionDuration duration = new SessionDuration(Instant.now().plus(getSessionLength(stayLoggedIn)),
				stayLoggedIn);
		for (NewCookie cookie : createSessionAndCsrfCookies(user, baseUri, sessionIndex, null, duration)) {
			responseBuilder.cookie(cookie);
		}
		return responseBuilder;
	}

	/** Creates a session of the user with the given lifetime and returns its cookies. */
	public List<NewCookie> createSessionAndCsrfCookies(User user, URI baseUri, SessionIndex sessionIndex,
			@Nullable String suffix, SessionDuration duration) throws StorageException {
		return createCookies(user, baseUri, sessionIndex, suffix, duration,
				"https".equalsIgnoreCase(baseUri.getScheme()));
	}

	/** Stores a new session and returns the session and CSRF cookies. */
	private List<NewCookie> createCookies(User user, URI baseUri, SessionIndex sessionIndex, @Nullable String suffix,
			SessionDuration duration, boolean secure) throws StorageException {
		String token = OAuthStateUtils.generateOAuthRequestId();
		String csrfToken = OAuthStateUtils.generateOAuthRequestId();
		sessionIndex.setSession(token, new SessionIndex.Session(user.getUsername(), duration, csrfToken, suffix));
		return List.of(createCookie(sessionCookieName, token, baseUri, duration, secure, true),
				createCookie(csrfCookieName, csrfToken, baseUri, duration, secure, false));
	}

	/** Creates a cookie for Melnevo's path that expires with the session. */
	private static NewCookie createCookie(String name, String value, URI baseUri, SessionDuration duration,
			boolean secure, boolean httpOnly) {
		int maxAge = (int) Math.max(0, Duration.between(Instant.now(), duration.expiration()).toSeconds());
		return new NewCookie.Builder(name).value(value).path(getCookiePath(baseUri)).maxAge(maxAge).secure(secure)
				.httpOnly(httpOnly).sameSite(NewCookie.SameSite.LAX).build();
	}

	/** Returns the path of the cookies. */
	private static String getCookiePath(URI baseUri) {
		String path = baseUri.getPath();
		if (path == null || path.isEmpty()) {
			return "/";
		}
		return path;
	}

	/** Returns the lifetime of a new session. */
	private static Duration getSessionLength(boolean stayLoggedIn) {
		if (stayLoggedIn) {
			return LONG_SESSION_DURATION;
		}
		return SHORT_SESSION_DURATION;
	}

	/** Prolongs the (regular, not long) session of the request and renews its cookies in the response. */
	public void updateSessionExpiration(ContainerRequestContext requestContext, ContainerResponseContext response,
			URI baseUri) throws StorageException {
		SessionIndex sessionIndex = openSessionIndex();
		Cookie cookie = requestContext.getCookies().get(sessionCookieName);
		Optional<SessionIndex.Session> session = getValidSession(requestContext, sessionIndex);
		if (cookie == null || session.isEmpty() || session.get().duration().isLongSession()) {
			return;
		}
		SessionDuration duration = new SessionDuration(Instant.now().plus(SHORT_SESSION_DURATION), false);
		SessionIndex.Session prolonged = new SessionIndex.Session(session.get().username(), duration,
				session.get().csrfToken(), session.get().suffix());
		sessionIndex.setSession(cookie.getValue(), prolonged);
		boolean secure = "https".equalsIgnoreCase(baseUri.getScheme());
		response.getHeaders().add(HttpHeaders.SET_COOKIE,
				createCookie(sessionCookieName, cookie.getValue(), baseUri, duration, secure, true));
		response.getHeaders().add(HttpHeaders.SET_COOKIE,
				createCookie(csrfCookieName, prolonged.csrfToken(), baseUri, duration, secure, false));
	}

	/** Ends the session of the request and lets the response expire its cookies. */
	public void removeSessionCookie(ContainerRequestContext requestContext, Response.ResponseBuilder responseBuilder,
			HttpHeaders httpHeaders, SessionIndex sessionIndex, IMessageBroker messageBroker)
			throws StorageException {
		Cookie cookie = requestContext.getCookies().get(sessionCookieName);
		if (cookie != null) {
			sessionIndex.removeSessions(List.of(cookie.getValue()));
		}
		URI baseUri = URI.create(StringUtils.ensureEndsWith(
				StringUtils.ensureStartsWith(serverConfiguration.getUrlPrefix(), "/"), "/"));
		for (String name : List.of(sessionCookieName, csrfCookieName)) {
			responseBuilder.cookie(new NewCookie.Builder(name).value("").path(getCookiePath(baseUri)).maxAge(0)
					.build());
		}
	}

	/** Opens the session index. */
	private SessionIndex openSessionIndex() throws StorageException {
		return globalStorageSystem.openGlobalIndex(SessionIndex.class);
	}

	/** Opens the server option index. */
	private ServerOptionIndex openServerOptionIndex() throws StorageException {
		return globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
	}
}
