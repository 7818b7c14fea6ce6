/*
 * Adds an explanation to the status message of failed GitLab API responses. intercept runs the
 * request first. It ignores successful and redirect responses, then tries to read the body as
 * JSON. It prefers a message derived from the JSON "error" property and otherwise picks one by
 * status code. When no explanation is found, the original response is returned unchanged.
 */
package com.melnevo.index.repository.git.gitlab;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;

/**
 * Interceptor that appends user-friendly explanations to failed (non-successful, non-redirect) responses from the
 * GitLab API.
 */
public class GitLabErrorMessageInterceptor implements Interceptor {

	@Override
	public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());
		Optional<String> userFriendlyErrorMessage = createUserFriendlyErrorMessage(response);
		// Only the message changes: status text "Unauthorized" on a 401 with no usable body
		// becomes "Unauthorized. GitLab Authentication information is invalid". The code, headers
		// and body are carried over by newBuilder.
		return userFriendlyErrorMessage
				.map(friendlyErrorMessage -> response.newBuilder()
						.message(response.message() + ". " + friendlyErrorMessage).build())
				.orElse(response);
	}

	private static Optional<String> createUserFriendlyErrorMessage(Response response) {
		if (response.isSuccessful() || response.isRedirect()) {
			return Optional.empty();
		}
		Optional<JsonNode> responseJson = tryParseResponseBodyAsJson(response);
		if (responseJson.isEmpty()) {
			return createMessageFromStatusCode(response.code());
		} else {
			Optional<String> errorPropertyMessage = createMessageFromErrorProperty(responseJson.get());
			if (errorPropertyMessage.isPresent()) {
				return errorPropertyMessage;
			} else {
				return createMessageFromStatusCode(response.code());
			}
		}
	}

	private static Optional<JsonNode> tryParseResponseBodyAsJson(Response response) {
		try {
			// peekBody reads a copy of the body, so the caller can still read the original. An
			// unreadable or non-JSON body gives empty, which leads to the status-code path.
			String responseBodyString = response.peekBody(Long.MAX_VALUE).string();
			return Optional.of(JsonUtils.deserializeFromJson(responseBodyString));
		} catch (IOException | JsonSerializationException e) {
			return Optional.empty();
		}
	}

	private static Optional<String> getTextProperty(JsonNode json, String propertyName) {
		// A missing or non-string property counts as absent, so a numeric or object "error" value
		// falls through to the status-code message.
		if (!json.has(propertyName) || !json.get(propertyName).isString()) {
			return Optional.empty();
		}
		return Optional.of(json.get(propertyName).asString());
	}

	private static Optional<String> createMessageFromErrorProperty(JsonNode responseJson) {
		Optional<String> error = getTextProperty(responseJson, "error");
		// Known token error codes map to fixed messages. Any other code keeps its text:
		// "error":"x" with "error_description":"y" gives "GitLab Error: x (Error Description: y)".
		return error.map(errorString -> switch (errorString) {
		case "invalid_token" -> createInvalidTokenMessage(responseJson);
		case "insufficient_scope" -> "GitLab Access Token has insufficient permissions. api scope is required";
		case "token_revoked" -> "GitLab Access Token has been revoked";
		case "token_expired" -> "GitLab Access Token has expired";
		default -> createFallbackErrorMessage(responseJson, errorString);
		});
	}

	private static String createInvalidTokenMessage(JsonNode responseJson) {
		Optional<String> errorDescription = getTextProperty(responseJson, "error_description");
		// invalid_token is refined by substring checks on the description, testing for expiry
		// before revocation; anything else is reported as plainly invalid.
		if (errorDescription.isPresent() && errorDescription.get().contains("Token is expired")) {
			return "GitLab Access Token has expired";
		} else if (errorDescription.isPresent() && errorDescription.get().contains("Token was revoked")) {
			return "GitLab Access Token has been revoked";
		} else {
			return "GitLab Access Token is invalid";
		}
	}

	private static String createFallbackErrorMessage(JsonNode responseJson, String error) {
		String message = "GitLab Error: " + error;
		Optional<String> errorDescription = getTextProperty(responseJson, "error_description");
		if (errorDescription.isPresent()) {
			message += String.format(" (Error Description: %s)", errorDescription.get());
		}
		return message;
	}

	private static Optional<String> createMessageFromStatusCode(int statusCode) {
		return switch (statusCode) {
		case 401 -> Optional.of("GitLab Authentication information is invalid");
		case 403 -> Optional.of(
				"GitLab responded with a Forbidden error. Ensure the user has at least 'Reporter', for webhook creation at least 'Maintainer' access, and that the URI of the external account for your GitLab instance is correct. "
						+ "It should be the base URL of your GitLab instance only \u2014 for example https://gitlab.com, or https://example.com/gitlab if GitLab is served from a sub\u2011path. "
						+ "Don't append a group or project path (like /my-group or /my-group/my-repo) \u2014 the specific repository is configured separately, not encoded in the URI");
		// Other status codes return empty, so those responses keep their original message when the
		// JSON gave nothing either.
		default -> Optional.empty();
		};
	}
}
