/*
 * Posts an Xray-builds webhook listing the updated builds for a project. triggerWebhook first
 * applies two guards, shadow mode and an empty build list. The private sendWebhook then wraps the
 * payload in the event envelope and hands it to WebhookSender.
 */
package com.melnevo.index.webhook;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helper methods for sending Xray-builds WebHook messages.
 */
public final class XrayBuildsWebhookUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private XrayBuildsWebhookUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Triggers sending and logging the Xray-Webhook.
	 */
	public static void triggerWebhook(
		ServerOptionIndex serverOptionIndex,
		XrayBuildsWebhookPayload payload
	) throws StorageException {
		// Reading the shadow mode option can throw StorageException, which propagates to the
		// caller.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
					.log("Skipping XRay-builds webhook because shadow mode is enabled.");
			return;
		}

		// An empty build list means no request at all, so this path never posts an empty update.
		if (payload.updatedBuilds().isEmpty()) {
			LOGGER.debug("No updated builds to send in webhook. Skipping.");
			return;
		}

		// Service failures are logged and not rethrown.
		try {
			sendWebhook(serverOptionIndex, payload);
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to send Xray-builds webhook.", e);
		}
	}

	private static void sendWebhook(
		ServerOptionIndex serverOptionIndex,
		XrayBuildsWebhookPayload xrayPayload
	) throws ServiceCallException {
		WebhookPayload<XrayBuildsWebhookPayload> payload =
				WebhookPayload.forXrayBuilds(xrayPayload);

		boolean sent = WebhookSender.sendWebhook(
				serverOptionIndex,
				payload
		);

		// Logged only when WebhookSender actually sent, together with the build count; for
		// example, three updated builds log 3.
		if (sent) {
			LOGGER.atInfo().withMarker(LoggingUtils.INTERACTION)
					.log("Successfully sent Xray-builds webhook for project {} with {} builds.",
							xrayPayload.projectId(), xrayPayload.updatedBuilds().size());
		}
	}

}
