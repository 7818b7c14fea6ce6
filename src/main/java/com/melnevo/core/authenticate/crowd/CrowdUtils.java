package com.melnevo.core.authenticate.crowd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Talks to the user management REST API of Crowd servers. */
public class CrowdUtils {

	/** The path of the user management API. */
	private static final String API_PATH = "rest/usermanagement/1/";

	/** Reads and writes JSON. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The HTTP client. */
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	private CrowdUtils() {
		// static utility
	}

	/** Returns whether the password is the user's password on the server. */
	public static boolean authenticate(CrowdServerDescription description, String userName, byte[] password)
			throws AuthenticationToolException {
		String body = JsonNodeFactory.instance.objectNode()
				.put("value", new String(password, StandardCharsets.UTF_8)).toString();
		HttpRequest request = createRequest(description, "authentication?username=" + encode(userName))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build();
		return send(request).statusCode() == 200;
	}

	/**
	 * Reads the user from the server and stores it. Returns nothing if the user is not on the server, or if a user of
	 * that name exists with another authentication source, which stays as it is (logged as refused overwrite).
	 */
	public static Optional<User> updateOrImportUser(String userName, NamedServer<CrowdServerDescription> server,
			UserIndex userIndex, IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		HttpResponse<String> response = send(
				createRequest(server.getDescription(), "user?username=" + encode(userName)).GET().build());
		if (response.statusCode() == 404) {
			return Optional.empty();
		}
		if (response.statusCode() != 200) {
			throw new AuthenticationToolException("Crowd answered with status " + response.statusCode());
		}
		JsonNode crowdUser;
		try {
			crowdUser = MAPPER.readTree(response.body());
		} catch (IOException e) {
			throw new AuthenticationToolException("Invalid answer of Crowd", e);
		}
		User existingUser = userIndex.getUser(userName);
		String authenticator = CrowdAuthenticator.IDENTIFIER + ":" + server.getName();
		if (existingUser != null && !authenticator.equals(existingUser.getAuthenticator())) {
			AuditLogs.refusedUserOverwrite(userName, AuthenticationManager.getInstance()
					.sanitizeAuthenticator(existingUser.getAuthenticator()), authenticator);
			return Optional.empty();
		}
		User user = new User(userName, text(crowdUser, "first-name"), text(crowdUser, "last-name"),
				text(crowdUser, "email"), authenticator);
		if (existingUser != null) {
			user.setGroupIds(existingUser.getGroupIds());
			user.addAliases(existingUser.getAliases().toArray(String[]::new));
			user.setAvatarHash(existingUser.getAvatarHash());
		}
		userIndex.setUser(user, messageBroker);
		return Optional.of(user);
	}

	/** Returns the text of the field, or {@code null} if it is missing. */
	private static @Nullable String text(JsonNode node, String field) {
		JsonNode value = node.get(field);
		if (value == null || value.isNull()) {
			return null;
		}
		return value.asText();
	}

	/** Creates a request to the API, authenticated as the application. */
	private static HttpRequest.Builder createRequest(CrowdServerDescription description, String pathAndQuery) {
		String credentials = description.applicationName + ":" + description.applicationPassword;
		return HttpRequest.newBuilder(URI.create(StringUtils.ensureEndsWith(description.url, "/") + API_PATH
				+ pathAndQuery)).timeout(Duration.ofSeconds(60)).header("Accept", "application/json")
				.header("Authorization", "Basic "
						+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	/** Sends the request. */
	private static HttpResponse<String> send(HttpRequest request) throws AuthenticationToolException {
		try {
			return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new AuthenticationToolException("Cannot reach the Crowd server: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AuthenticationToolException("Interrupted while talking to the Crowd server", e);
		}
	}

	/** Encodes a query parameter. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
