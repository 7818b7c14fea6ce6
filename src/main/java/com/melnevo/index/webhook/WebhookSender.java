package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.rest.client.Retrofit;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routines to send WebHook messages with resolved credentials.
 */
public class WebhookSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebhookSender.class);

	/**
	 * Read once at class load; changes to the environment afterwards are not seen, except through
	 * setWebhook.
	 */
	private static String webhookUrl = System.getenv("MELNEVO_WEBHOOK_URL");
	private static String bearerToken = System.getenv("MELNEVO_WEBHOOK_BEARER_TOKEN");

	/**
	 * Sends a webhook message to the configured webhook receiver. If the webhook is not configured, the message will
	 * not be sent, and this method will return {@code false}.
	 */
	public static boolean sendWebhook(ServerOptionIndex serverOptionIndex, WebhookPayload<?> payload)
			throws ServiceCallException {
		// An empty or absent URL disables webhooks; the method returns false and sends nothing.
		if (StringUtils.isEmpty(webhookUrl)) {
			LOGGER.debug("Webhook URL not configured (environment variable MELNEVO_WEBHOOK_URL). " +
					"Skipping webhook.");
			return false;
		}
		// Without a bearer token nothing is sent, so payloads are never posted unauthenticated.
		if (StringUtils.isEmpty(bearerToken)) {
			LOGGER.debug("Webhook URL is configured but bearer token is missing " +
					"(environment variable MELNEVO_WEBHOOK_BEARER_TOKEN). Skipping webhook for security reasons.");
			return false;
		}

		String baseUrl = getBaseUrl(serverOptionIndex);
		// A missing or unreadable instance URL does not block sending; the header is just omitted.
		if (baseUrl == null) {
			LOGGER.debug("Webhook URL is configured but instance URL is not configured. " +
					"The X-Melnevo-URL header will be omitted.");
		}

		// A new client is built per call, so the current URL and token values are always used.
		IWebhookApi api = Retrofit.builder(webhookUrl)
				.withBearerAuthentication(bearerToken)
				.create(IWebhookApi.class);

		// Errors from the call surface as ServiceCallException to the caller; true is returned
		// only after it completes.
		api.sendWebhook(baseUrl, payload);

		return true;
	}

	@Nullable
	private static String getBaseUrl(ServerOptionIndex serverOptionIndex) {
		// Storage failures are logged and treated like an unconfigured base URL.
		try {
			return BaseUrlOption.getBaseUrl(serverOptionIndex);
		} catch (StorageException e) {
			LOGGER.error("Failed to retrieve Melnevo base URL for webhook.", e);
			return null;
		}
	}

	/**
	 * Only for testing, set webhook config using this instead of environment variables
	 */
	@TestOnly
	public static void setWebhook(String webhookUrl, String bearerToken) {
		WebhookSender.webhookUrl = webhookUrl;
		WebhookSender.bearerToken = bearerToken;
	}
}
