/*
 * Lists the files of the Bitbucket Cloud repository set in a connector configuration. The
 * constructor opens the server option index and resolves the repository URI and app installation
 * once. fetchFiles then hands that URI, the configuration, the option index and a newly
 * credentialed account to the shared Git preview helper, which does the actual Git retrieval.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.retrievers;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IFilesRetriever} for Bitbucket Cloud.
 */
public final class BitbucketCloudFilesRetriever implements IFilesRetriever {

	private final ConnectorConfiguration connectorConfiguration;
	private final ServerOptionIndex serverOptionIndex;
	private final BitbucketCloudRepositoryAccess repositoryAccess;

	public BitbucketCloudFilesRetriever(ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem globalStorage)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		this.connectorConfiguration = connectorConfiguration;
		// Opened before the repository lookup, so a storage failure here aborts construction
		// before any Bitbucket Cloud call.
		this.serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		this.repositoryAccess = BitbucketCloudRepositoryAccess.create(globalStorage, connectorConfiguration);
	}

	@Override
	public Collection<String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// Each call requests a new installation token through createExternalAccount, while the URI
		// stays the one resolved at construction.
		return GitPreviewUtils.retrieveFilesFromGit(
				repositoryAccess.getRepositoryUri(),
				connectorConfiguration,
				serverOptionIndex,
				repositoryAccess.createExternalAccount(),
				false
		);
	}

}
