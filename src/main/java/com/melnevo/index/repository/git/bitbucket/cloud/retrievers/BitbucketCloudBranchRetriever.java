/*
 * Lists the Git branches of the Bitbucket Cloud repository named in a connector configuration. The
 * constructor resolves the app installation and clone URI once through
 * BitbucketCloudRepositoryAccess, and each fetchBranches call builds a token-based account and
 * hands it to the shared Git branch lookup.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitBranchRetrieverUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IBranchRetriever} for Bitbucket Cloud.
 */
public final class BitbucketCloudBranchRetriever implements IBranchRetriever {

	private final BitbucketCloudRepositoryAccess repositoryAccess;

	public BitbucketCloudBranchRetriever(GlobalStorageSystem globalStorage,
			ConnectorConfiguration connectorConfiguration)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		// Resolution is eager, so an unsplittable repository path or a failed lookup aborts
		// construction instead of the first fetch.
		this.repositoryAccess = BitbucketCloudRepositoryAccess.create(globalStorage, connectorConfiguration);
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// A new account, with a fresh token lookup, is made on every call.
		return GitBranchRetrieverUtils.getGitBranches(repositoryAccess.createExternalAccount());
	}

}
