/*
 * Keeps the global GitHub installation index in step with installation events of the GitHub App.
 * The payload is deserialized, and its action decides whether the account's installation is added
 * or removed under the GitHub server URL given at construction. Any other action is only logged at
 * debug level.
 */
package com.melnevo.service.webhook.github.event_handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.service.webhook.github.data.InstallationEventPayload;

/**
 * Records installations of the GitHub App on an organization or user of the GitHub server the event comes from,
 * and forgets deleted ones.
 */
class GitHubAppInstallationEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The server URL that installations are keyed under, together with the account name; it is
	 * fixed for the life of the handler.
	 */
	private final String gitHubServerUrl;

	GitHubAppInstallationEventHandler(IndexLayer indexLayer, String gitHubServerUrl) {
		super(indexLayer);
		this.gitHubServerUrl = gitHubServerUrl;
	}

	@Override
	public void handle(String eventPayload) throws StorageException, JsonSerializationException {
		InstallationEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				InstallationEventPayload.class);
		Installation installation = payload.installation();
		GitHubInstallationIndex installationIndex = indexLayer.openGlobalIndex(GitHubInstallationIndex.class);
		// Suspension is treated like deletion and unsuspension like creation, so a suspended
		// installation is absent from the index until it is unsuspended. A null action makes this
		// switch throw a NullPointerException.
		switch (payload.action()) {
			case "created", "unsuspend" -> installationIndex.addInstallation(gitHubServerUrl,
					installation.getAccountName(), installation.getId(), installation.getAppId());
			case "deleted", "suspend" -> installationIndex.removeInstallation(gitHubServerUrl,
					installation.getAccountName());
			default -> LOGGER.debug("Ignoring installation event with action {}.", payload.action());
		}
	}
}
