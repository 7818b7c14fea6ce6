/*
 * Reads the commit messages of one branch of a GitHub repository through the shared Git preview
 * helper. It uses the repository URI and server option index resolved once at construction, plus
 * an access-token account built on each fetch.
 */
package com.melnevo.index.repository.git.github.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves commit messages from a GitHub repository using a generated access token.
 */
public final class GitHubCommitMessagesRetriever implements ICommitMessagesRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ConnectorConfiguration connectorConfiguration;
	private final GitHubRepositoryAccess repositoryAccess;

	public GitHubCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem globalStorage)
			throws ProjectConfigurationException, StorageException, RepositoryException {
		this.connectorConfiguration = connectorConfiguration;
		// The access record is built here, so an unresolvable repository or clone URL makes
		// construction fail before any fetch is attempted.
		this.repositoryAccess = GitHubRepositoryAccess.create(globalStorage, connectorConfiguration, LOGGER);
	}

	@Override
	public List<String> fetchCommitMessages(String branchName) throws RepositoryException, ProjectConfigurationException {
		try {
			// Each call requests a token for the account, and the trailing false is handed to the
			// helper as is. Service and storage errors are wrapped in RepositoryException, and
			// ProjectConfigurationException propagates directly.
			return GitPreviewUtils.retrieveCommitMessagesFromGit(
					branchName,
					repositoryAccess.repositoryUri(),
					connectorConfiguration,
					repositoryAccess.serverOptionIndex(),
					repositoryAccess.createExternalAccount(),
					false
			);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
