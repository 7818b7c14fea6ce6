/*
 * Fallback handler for webhook events that need no processing: the payload is neither parsed nor
 * checked, and each call only writes a debug log line.
 */
package com.melnevo.service.webhook.github.event_handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;

/** Ignores events Melnevo does not process. */
class GitHubNoOpWebhookEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	GitHubNoOpWebhookEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(String eventPayload) {
		LOGGER.debug("Ignoring GitHub webhook event.");
	}
}
