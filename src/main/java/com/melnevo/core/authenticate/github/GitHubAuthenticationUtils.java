/*
 * Exchanges an OAuth redirect code for a user access token, then uses that token to read the
 * GitHub user and turn it into a stored Melnevo user. Callers run requestAccessToken first and
 * pass its token to getOrCreateAuthenticatedUser, which reads the user endpoint and, for a new
 * user, the e-mail endpoint through findEmail. Every request goes through send, which uses one
 * shared HTTP client and JSON mapper and turns non-2xx statuses, I/O, parse and interrupt failures
 * into ServiceCallException.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** The login of users with a GitHub App (OAuth web flow). */
public final class GitHubAuthenticationUtils {

	private static final JsonMapper MAPPER = JsonMapper.builder().build();

	/**
	 * The 30-second limit covers only connecting; each request sets its own 60-second limit for
	 * the whole exchange.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.build();

	private GitHubAuthenticationUtils() {
		// static only
	}

	/** Exchanges the code of the OAuth redirect for the user's access token. */
	public static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		// Each value is URL-encoded so that characters such as & or = in the secret or code cannot
		// split the form fields.
		String body = "client_id=" + encode(description.clientId) + "&client_secret=" + encode(description.clientSecret)
				+ "&code=" + encode(code);
		HttpRequest request = HttpRequest
				.newBuilder(URI.create(StringUtils.ensureEndsWith(description.serverUrl, "/")
						+ "login/oauth/access_token"))
				.timeout(Duration.ofSeconds(60)).header("Accept", "application/json")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		JsonNode response = send(request);
		JsonNode token = response.get("access_token");
		// A 2xx answer can still lack a token, so its absence is checked here and any
		// error_description is appended to the message.
		if (token == null || StringUtils.isEmpty(token.asString())) {
			JsonNode error = response.get("error_description");
			throw new ServiceCallException("GitHub did not issue an access token"
					+ (error == null ? "" : ": " + error.asString()));
		}
		return token.asString();
	}

	/**
	 * Returns the Melnevo user of the GitHub user of the token, creating it (in the app's group, if configured) if it
	 * does not exist, and stores the token.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, String serverUrl,
			GitHubApplicationDescription description, UserIndex userIndex, UserGroupIndex groupIndex,
			OAuthTokenIndex oAuthTokenIndex, IMessageBroker messageBroker)
			throws StorageException, ServiceCallException {
		String apiBaseUrl = GitHubUtils.getApiBaseUrl(serverUrl);
		JsonNode gitHubUser = get(apiBaseUrl + "user", accessToken);
		String login = text(gitHubUser, "login");
		// Without a login no user can be looked up, so this yields empty instead of throwing.
		if (StringUtils.isEmpty(login)) {
			return Optional.empty();
		}
		User user = userIndex.getUser(login);
		if (user == null) {
			String name = text(gitHubUser, "name");
			String firstName = null;
			String lastName = name;
			// The name splits at its last space: "Ada King Lovelace" gives first name "Ada King"
			// and last name "Lovelace"; a one-word or null name goes wholly to lastName and
			// firstName stays null.
			if (name != null && name.contains(" ")) {
				firstName = name.substring(0, name.lastIndexOf(' '));
				lastName = name.substring(name.lastIndexOf(' ') + 1);
			}
			user = new User(login, firstName, lastName, findEmail(apiBaseUrl, accessToken, gitHubUser),
					GitHubAuthenticator.IDENTIFIER + ":" + description.appId);
			// The setting is used as one stripped group name; an unknown group is skipped, and a
			// found one is linked on both sides before it is saved.
			if (!StringUtils.isEmpty(description.groups)) {
				UserGroup group = groupIndex.getUserGroup(description.groups.strip());
				if (group != null) {
					user.addGroup(group);
					group.addUser(user);
					groupIndex.setGroup(group);
				}
			}
		}
		// Existing users reach this too, so every login saves the user again and stores the token
		// under the login.
		userIndex.setUser(user, messageBroker);
		oAuthTokenIndex.setUserOAuthToken(login, accessToken);
		return Optional.of(user);
	}

	/** Returns the primary verified e-mail address of the user, or the public one. */
	private static @Nullable String findEmail(String apiBaseUrl, String accessToken, JsonNode gitHubUser) {
		try {
			// The first address that is both primary and verified wins; with none, or if the call
			// fails, the public address is used, which may be null.
			for (JsonNode email : get(apiBaseUrl + "user/emails", accessToken)) {
				if (email.path("primary").asBoolean() && email.path("verified").asBoolean()) {
					return text(email, "email");
				}
			}
		} catch (ServiceCallException e) {
			// the token may lack the scope for e-mail addresses
		}
		return text(gitHubUser, "email");
	}

	/** Reads the JSON of the API URL with the token. */
	private static JsonNode get(String url, String accessToken) throws ServiceCallException {
		return send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
				.header("Accept", "application/vnd.github+json").header("Authorization", "Bearer " + accessToken)
				.GET().build());
	}

	/** Sends the request and parses the JSON response. */
	private static JsonNode send(HttpRequest request) throws ServiceCallException {
		try {
			HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			// Integer division accepts any status from 200 to 299; for example 404 gives 4 and
			// fails.
			if (response.statusCode() / 100 != 2) {
				throw new ServiceCallException(request.uri(), "GitHub request failed", response.statusCode(),
						response.body());
			}
			return MAPPER.readTree(response.body());
		} catch (IOException | JacksonException e) {
			throw new ServiceCallException("GitHub request to " + request.uri() + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new ServiceCallException("GitHub request to " + request.uri() + " was interrupted", e);
		}
	}

	/** Returns the text of the property, or null. */
	private static @Nullable String text(JsonNode node, String property) {
		JsonNode value = node.get(property);
		// An explicit JSON null gives null just like a missing property.
		return value == null || value.isNull() ? null : value.asString();
	}

	/** URL-encodes the value. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
