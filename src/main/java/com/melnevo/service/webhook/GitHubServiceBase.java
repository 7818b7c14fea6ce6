package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.repository.git.github.GitHubChangeSynchronizer;

import jakarta.ws.rs.InternalServerErrorException;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for GitHub webhook services, using the {@link GitHubChangeSynchronizer}
 * and the configured GitHub application.
 */
public abstract class GitHubServiceBase extends GitManagementPlatformWebhookServiceBase {

	protected GitHubServiceBase() {
		// Fixes the change retriever type for every GitHub webhook service, so subclasses need not
		// pass it themselves.
		super(GitHubChangeSynchronizer.class);
	}

	/** Loads the GitHub application configured in the server options. */
	protected GitHubApplicationDescription openApplicationDescription() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// A missing or unusable application configuration is reported through
		// InternalServerErrorException, so callers see a server error rather than a client error.
		return GitHubUtils.loadConfiguredApplication(optionIndex, InternalServerErrorException::new);
	}
}
