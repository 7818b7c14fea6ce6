/*
 * Lists the branch names of a GitHub repository by handing an access-token account, built by the
 * shared GitHubRepositoryAccess record, to the common Git branch lookup.
 */
package com.melnevo.index.repository.git.github.retrievers;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitBranchRetrieverUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves the branches of a GitHub repository using a generated access token.
 */
public final class GitHubBranchRetriever implements IBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();
	private final GitHubRepositoryAccess repositoryAccess;

	public GitHubBranchRetriever(GlobalStorageSystem globalStorage, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		// The repository path, access helper and clone URI are resolved once here. A configuration
		// or lookup failure therefore surfaces when the retriever is constructed, not when
		// branches are fetched.
		this.repositoryAccess = GitHubRepositoryAccess.create(globalStorage, connectorConfiguration, LOGGER);
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		try {
			// A new account, and with it a new installation-token request, is made on every call.
			// Service and storage failures become RepositoryException, while
			// ProjectConfigurationException passes through unchanged.
			return GitBranchRetrieverUtils.getGitBranches(repositoryAccess.createExternalAccount());
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
