/*
 * Hands out unexpired ID tokens for users from the session index, and when the stored token is
 * missing or expired, trades the stored refresh token for new tokens at the provider's token
 * endpoint. getValidIdToken reads the tokens, looks up the OpenID Connect option only when a
 * refresh is needed, and hands the HTTP exchange to refresh, which writes the new tokens back
 * through the same index instance. The method is synchronized on the manager, so concurrent calls
 * on one instance never refresh at the same time.
 */
package com.melnevo.core.authenticate.openid;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Provides valid OpenID Connect ID tokens of users (e.g. to call services on their behalf): the token of their last
 * login, or a new one obtained with their refresh token when it expired.
 */
public class OidcTokenManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Tokens are renewed this long before they expire. */
	private static final Duration EXPIRY_MARGIN = Duration.ofSeconds(30);

	/**
	 * Shared by all instances; used only to parse token responses.
	 */
	private static final JsonMapper MAPPER = JsonMapper.builder().build();

	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * One client per manager, reused for every refresh; this connect timeout is separate from the
	 * 60 second request timeout set in refresh.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	/** Constructor. */
	public OidcTokenManager(GlobalStorageSystem globalStorageSystem) {
		this.globalStorageSystem = globalStorageSystem;
	}

	/** Whether the token has expired (or will within a short margin, or has no expiration). */
	public static boolean isTokenExpired(JWT token) {
		try {
			Date expiration = token.getJWTClaimsSet().getExpirationTime();
			// A token expiring at 12:00:20 checked at 12:00:00 gives 11:59:50, which is before
			// now, so it already counts as expired and gets refreshed early.
			return expiration == null
					|| expiration.toInstant().minus(EXPIRY_MARGIN).isBefore(new Date().toInstant());
		} catch (ParseException e) {
			// Unreadable claims are treated like an expired token, so callers fall through to the
			// refresh path.
			return true;
		}
	}

	/**
	 * Returns a valid ID token of the user for the OpenID Connect configuration, refreshing it if needed; empty if the
	 * user has no (refreshable) session.
	 */
	public synchronized Optional<JWT> getValidIdToken(String username, String openIdConfigId)
			throws ServiceCallException {
		try {
			OpenIdSessionIndex sessionIndex = globalStorageSystem.openGlobalIndex(OpenIdSessionIndex.class);
			Optional<String> idToken = sessionIndex.getIdTokenForUser(username);
			if (idToken.isPresent()) {
				// A stored token that cannot be parsed raises ParseException and becomes a
				// ServiceCallException, not a refresh.
				JWT token = JWTParser.parse(idToken.get());
				if (!isTokenExpired(token)) {
					return Optional.of(token);
				}
			}
			Optional<String> refreshToken = sessionIndex.getRefreshTokenForUser(username);
			// Without a refresh token nothing can be renewed, so the caller gets empty rather than
			// an expired token.
			if (refreshToken.isEmpty()) {
				return Optional.empty();
			}
			// Only the second element of the returned pair, the typed option, is used; it is null
			// when no configuration has this id.
			OpenIdAuthenticationOption option = AuthenticationToolUtils
					.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), openIdConfigId,
							globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
							OpenIdAuthenticationOption.class)
					.getSecond();
			if (option == null) {
				LOGGER.warn("Unknown OpenID Connect configuration {}", openIdConfigId);
				return Optional.empty();
			}
			return refresh(username, refreshToken.get(), option, sessionIndex);
		} catch (StorageException | ParseException e) {
			// Storage and parse failures are reported uniformly as service call failures for the
			// user.
			throw new ServiceCallException("Cannot read the OpenID Connect session of " + username, e);
		}
	}

	/** Obtains new tokens with the refresh token and stores them. */
	private Optional<JWT> refresh(String username, String refreshToken, OpenIdAuthenticationOption option,
			OpenIdSessionIndex sessionIndex) throws ServiceCallException, StorageException, ParseException {
		// Insertion order fixes the order of the parameters in the request body.
		Map<String, String> form = new java.util.LinkedHashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refreshToken);
		form.put("client_id", option.clientId);
		if (option.hasClientSecret()) {
			form.put("client_secret", option.clientSecret);
		}
		// Each key and value is form-encoded on its own, so a value such as "a b&c" becomes
		// "a+b%26c" and cannot split into extra parameters.
		String body = form.entrySet().stream().map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
				+ "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(option.getTokenEndpoint()))
				.timeout(Duration.ofSeconds(60)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response;
		try {
			response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new ServiceCallException("Refreshing the OpenID Connect tokens failed", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up can still see it.
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Refreshing the OpenID Connect tokens was interrupted", e);
		}
		// Any status other than 200 is logged and yields empty instead of an exception.
		if (response.statusCode() != 200) {
			LOGGER.info("Refreshing the OpenID Connect tokens of {} failed with status {}", username,
					response.statusCode());
			return Optional.empty();
		}
		JsonNode tokens;
		try {
			tokens = MAPPER.readTree(response.body());
		} catch (JacksonException e) {
			throw new ServiceCallException("Invalid token response of the OpenID Connect provider", e);
		}
		JsonNode newIdToken = tokens.get("id_token");
		// A response without a usable ID token leaves the stored tokens untouched.
		if (newIdToken == null || StringUtils.isEmpty(newIdToken.asString())) {
			return Optional.empty();
		}
		// The ID token is stored first; the refresh token is replaced only when the provider sends
		// a new one, otherwise the old one stays for the next refresh.
		sessionIndex.storeIdTokenForUser(username, newIdToken.asString());
		JsonNode newRefreshToken = tokens.get("refresh_token");
		if (newRefreshToken != null && !StringUtils.isEmpty(newRefreshToken.asString())) {
			sessionIndex.storeRefreshTokenForUser(username, newRefreshToken.asString());
		}
		return Optional.of(JWTParser.parse(newIdToken.asString()));
	}
}
