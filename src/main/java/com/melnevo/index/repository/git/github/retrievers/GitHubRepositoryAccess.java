/*
 * Holds what the GitHub retrievers share: the repository clone URI, a GitHub App based access
 * helper and the server option index. create resolves all three once and in order: it opens the
 * option index, derives the repository path from the connector configuration, builds the helper,
 * then asks the helper for the clone URL. Retrievers then call createExternalAccount on each fetch
 * to wrap a newly requested installation token in an account for Git access.
 */
package com.melnevo.index.repository.git.github.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Shared GitHub repository access utilities used by the GitHub retriever classes.
 */
record GitHubRepositoryAccess(
		URI repositoryUri,
		GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper,
		ServerOptionIndex serverOptionIndex
) {

	public static GitHubRepositoryAccess create(GlobalStorageSystem globalStorage, ConnectorConfiguration connectorConfiguration, Logger logger)
			throws RepositoryException, ProjectConfigurationException, StorageException {
		ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		String repositoryName = MergeRequestAnnotationTriggerBase.getRepositoryPath(connectorConfiguration);
		// ProjectConfigurationException::new is handed to the helper as a constructor for its
		// exception type, matching the helper's type parameter.
		GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper = GitHubAppBasedRepositoryAccessHelper.createRepositoryAccessHelper(
				globalStorage,
				connectorConfiguration,
				logger,
				repositoryName,
				ProjectConfigurationException::new
		);
		URI repositoryUri = getRepositoryUri(repositoryAccessHelper);
		return new GitHubRepositoryAccess(repositoryUri, repositoryAccessHelper, serverOptionIndex);
	}

	public ExternalAccount createExternalAccount() throws ProjectConfigurationException, ServiceCallException, StorageException {
		// Uses the clone URI as the account's location and the fixed user name x-access-token,
		// which GitHub expects with installation tokens. The token is requested again every time
		// this runs.
		return new ExternalAccount(
				"Generated GitHub Credentials",
				repositoryUri.toString(),
				"x-access-token",
				repositoryAccessHelper.getInstallationAccessToken()
		);
	}

	private static URI getRepositoryUri(GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> repositoryAccessHelper)
			throws ProjectConfigurationException, RepositoryException {
		try {
			// Failures while fetching the clone URL, and a URL that does not parse as a URI, are
			// all rethrown as RepositoryException.
			return UrlUtils.parseUri(repositoryAccessHelper.getRepositoryCloneUrl());
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			throw new RepositoryException(e);
		}

	}

}
