/*
 * Reacts to repositories being added to or removed from a GitHub App installation. The payload is
 * deserialized only to log the installation id and the full names of the added and removed
 * repositories. The index is then rebuilt by a full synchronisation over the server options,
 * installation and access token indexes of the global index layer.
 */
package com.melnevo.service.webhook.github.event_handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.authenticate.github.index.GitHubInstallationIndexSynchronizer;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.service.webhook.github.data.InstallationRepositoryEventPayload;

/**
 * Brings the index of installations up to date when repositories are added to or removed from an installation of
 * the GitHub App.
 */
class GitHubRepositoriesInstallationEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	GitHubRepositoriesInstallationEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(String eventPayload) throws StorageException, JsonSerializationException {
		InstallationRepositoryEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				InstallationRepositoryEventPayload.class);
		LOGGER.info("Repositories of GitHub App installation {} changed: added {}, removed {}.",
				payload.installation().getId(), payload.getAddedRepositoriesFullNames(),
				payload.getRemovedRepositoriesFullNames());
		// The lists from the payload are not passed on: the synchronizer gets only the global
		// indexes and this handler's logger, so its messages appear under this class.
		GitHubInstallationIndexSynchronizer.performFullInstallationIndexSynchronisation(
				indexLayer.openGlobalIndex(ServerOptionIndex.class),
				indexLayer.openGlobalIndex(GitHubInstallationIndex.class),
				indexLayer.openGlobalIndex(AccessTokenIndex.class), LOGGER);
	}
}
