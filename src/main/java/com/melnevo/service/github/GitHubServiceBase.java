/*
 * Provides shared helpers for GitHub endpoints. App descriptions are read from the global server
 * option index on each call, looked up by app id, validated, and turned into clients that share
 * the global access token index. Subclasses only supply the logger.
 */
package com.melnevo.service.github;

import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.service.base.ApiBase;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class GitHubServiceBase extends ApiBase {

	/**
	 * The first description whose appId equals the argument wins; with no match a StorageException
	 * is thrown, so callers wanting a user-facing error check getGitHubApplicationValidationError
	 * first.
	 */
	protected GitHubAppClient getGithubAppClient(String appId) throws StorageException {
		Optional<GitHubApplicationDescription> applicationDescription =
				getGitHubApplicationDescriptions().stream()
						.filter(gitHubApplicationDescription -> gitHubApplicationDescription.appId.equals(appId))
						.findFirst();

		if (applicationDescription.isEmpty()) {
			throw new StorageException("No GitHub application for " + appId + " installed.");
		}

		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		return new GitHubAppClient(applicationDescription.get(), accessTokenIndex, getLogger());
	}

	protected List<GitHubApplicationDescription> getGitHubApplicationDescriptions() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		return GitHubAppUtils.loadAllConfiguredApplications(optionIndex);
	}

	/**
	 * Keeps only descriptions whose validateApplication result is empty, that is, those reporting
	 * no error.
	 */
	protected List<GitHubApplicationDescription> getValidGitHubApplicationDescriptions() throws StorageException {
		return CollectionUtils.filter(getGitHubApplicationDescriptions(),
				description -> description.validateApplication().isEmpty());
	}

	/**
	 * An empty result means the app exists and validates; otherwise the text is either the
	 * not-configured message or the description's own validation error.
	 */
	protected Optional<String> getGitHubApplicationValidationError(String appId) throws StorageException {
		Optional<GitHubApplicationDescription> applicationDescription =
				getGitHubApplicationDescriptions().stream()
						.filter(description -> description.appId.equals(appId))
						.findFirst();

		if (applicationDescription.isEmpty()) {
			return Optional.of("No GitHub App with ID " + appId + " is configured");
		}

		return applicationDescription.get().validateApplication();
	}

	protected abstract Logger getLogger();
}
