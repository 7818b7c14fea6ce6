/*
 * Lists the files of a GitHub repository through the shared Git preview helper. It combines the
 * repository URI and server option index fixed at construction with a token account created on
 * each fetch.
 */
package com.melnevo.index.repository.git.github.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves the file list from a GitHub repository using a generated access token.
 */
public final class GitHubFilesRetriever implements IFilesRetriever {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ConnectorConfiguration connectorConfiguration;
	private final GitHubRepositoryAccess repositoryAccess;

	public GitHubFilesRetriever(GlobalStorageSystem globalStorage, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		this.connectorConfiguration = connectorConfiguration;
		// Construction performs the clone-URL lookup, so it can throw RepositoryException,
		// StorageException or ProjectConfigurationException before fetchFiles is ever called.
		this.repositoryAccess = GitHubRepositoryAccess.create(globalStorage, connectorConfiguration, LOGGER);
	}

	@Override
	public Collection<String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		try {
			// Takes the same arguments as the commit message lookup except the branch name. A
			// failure while obtaining the token or reading storage surfaces as
			// RepositoryException.
			return GitPreviewUtils.retrieveFilesFromGit(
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
