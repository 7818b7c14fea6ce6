/*
 * Reads the commit messages of one branch of the Bitbucket Cloud repository set in a connector
 * configuration. The constructor opens the server option index and resolves the repository URI and
 * app installation once. fetchCommitMessages then passes the branch, that URI, the configuration,
 * the option index and a newly credentialed account to the shared Git preview helper.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link ICommitMessagesRetriever} for Bitbucket Cloud.
 */
public final class BitbucketCloudCommitMessagesRetriever implements ICommitMessagesRetriever {

	private final ConnectorConfiguration connectorConfiguration;

	private final ServerOptionIndex serverOptionIndex;
	private final BitbucketCloudRepositoryAccess repositoryAccess;

	public BitbucketCloudCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem globalStorage)
			throws RepositoryException, StorageException, ProjectConfigurationException {
		this.connectorConfiguration = connectorConfiguration;
		// Opened before the repository lookup, so a storage failure here stops construction before
		// any Bitbucket Cloud call is made.
		this.serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		this.repositoryAccess = BitbucketCloudRepositoryAccess.create(globalStorage, connectorConfiguration);
	}

	@Override
	public List<String> fetchCommitMessages(String branchName) throws RepositoryException, ProjectConfigurationException {
		// The URI is the one fixed at construction, while the account and its token are built anew
		// on each call.
		return GitPreviewUtils.retrieveCommitMessagesFromGit(
				branchName,
				repositoryAccess.getRepositoryUri(),
				connectorConfiguration,
				serverOptionIndex,
				repositoryAccess.createExternalAccount(),
				false
		);
	}

}
