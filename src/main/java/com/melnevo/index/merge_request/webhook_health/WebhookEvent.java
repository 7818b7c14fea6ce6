package com.melnevo.index.merge_request.webhook_health;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Represents a webhook event received by Melnevo.
 *
 * @param uuid           unique identifier for this webhook event
 * @param action         the action that triggered this webhook
 * @param type           the CCP event type
 * @param receivedAt     timestamp when the webhook was received
 * @param repositoryPath optional repository path if parsing succeeded
 * @param payload        the raw JSON webhook payload
 * @param status         the processing status of this webhook event
 * @param parsingError   error message if webhook payload parsing failed (null if successful)
 */
@IndexValueClass
public record WebhookEvent(
		@JsonProperty String uuid,
		@JsonProperty String action,
		@JsonProperty ECcpWebhookEventType type,
		@JsonProperty long receivedAt,
		@JsonProperty @Nullable String repositoryPath,
		@JsonProperty @Language("JSON") String payload,
		@JsonProperty EWebhookStatus status,
		@JsonProperty @Nullable String parsingError) implements Serializable {

	/**
	 * Uses the JVM default zone, so the same receivedAt prints differently on servers in different
	 * zones.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());

	/**
	 * Creates a successful webhook event with status OK.
	 */
	public WebhookEvent(String uuid, String action, ECcpWebhookEventType type, long receivedAt, @Nullable String repositoryPath, @Language("JSON") String payload) {
		// The parsing error is null here, so printDetails omits that line.
		this(uuid, action, type, receivedAt, repositoryPath, payload, EWebhookStatus.OK, null);
	}

	/**
	 * Creates a webhook event with parsing failed status and the given parsing error.
	 */
	public WebhookEvent(String uuid, String action, ECcpWebhookEventType type, long receivedAt, @Nullable String repositoryPath, @Language("JSON") String payload, String parsingError) {
		// A FAILED status is always paired with a message from this constructor.
		this(uuid, action, type, receivedAt, repositoryPath, payload, EWebhookStatus.FAILED, parsingError);
	}

	/**
	 * Returns a formatted summary of this webhook event (without payload).
	 */
	public String printSummary() {
		StringBuilder builder = new StringBuilder();
		// receivedAt is read as epoch milliseconds: 0 prints as 1970-01-01 00:00:00.000 when the
		// zone is UTC.
		var timestamp = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(receivedAt));

		builder.append(String.format("[%s] UUID: %s\n", timestamp, uuid));
		builder.append(String.format("  Event Action: %s\n", action));
		builder.append(String.format("  Event Type: %s\n", type));
		builder.append(String.format("  Status: %s\n", status));

		if (repositoryPath != null) {
			builder.append(String.format("  Repository: %s\n", repositoryPath));
		}

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Returns a formatted detailed view of this webhook event (with payload).
	 */
	public String printDetails() {
		StringBuilder builder = new StringBuilder();

		builder.append("Webhook Event Details\n");
		builder.append("=".repeat(80)).append("\n\n");

		builder.append(String.format("UUID: %s\n", uuid));
		builder.append(String.format("Received At: %s\n", TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(receivedAt))));
		builder.append(String.format("Event Action: %s\n", action));
		builder.append(String.format("Event Type: %s\n", type));
		builder.append(String.format("Status: %s\n", status));

		if (repositoryPath != null) {
			builder.append(String.format("Repository: %s\n", repositoryPath));
		}

		if (parsingError() != null) {
			builder.append(String.format("Parsing Error: %s\n", parsingError));
		}

		builder.append("\nPayload:\n");
		builder.append("-".repeat(80)).append("\n");

		try {
			// A payload that is not valid JSON falls back to the raw text, so the details view
			// never fails because of a bad payload.
			builder.append(JsonUtils.prettyPrintJSON(payload)).append("\n");
		} catch (JsonSerializationException e) {
			builder.append(payload).append("\n");
		}

		builder.append("\n");

		return builder.toString();
	}

	/**
	 * Processing status of a webhook event.
	 */
	@IndexValueClass
	public enum EWebhookStatus {
		/**
		 * Webhook was processed successfully.
		 */
		OK,

		/**
		 * Webhook payload parsing failed.
		 */
		FAILED
	}
}
