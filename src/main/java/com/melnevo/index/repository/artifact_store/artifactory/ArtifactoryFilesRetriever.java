/*
 * Lists the files inside Artifactory archives. It keeps the project and connector configuration,
 * the account and an optional foreign commit tree index. On each fetch it creates a client and
 * repository info, then delegates the listing to ArtifactStoreUtils.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves the files from the archives in Artifactory.
 */
@NullMarked
public final class ArtifactoryFilesRetriever implements IFilesRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * May be null and is passed along unchanged to fetchFilesFromArtifactStore.
	 */
	private final @Nullable ProjectConfiguration projectConfiguration;

	private final ConnectorConfiguration connectorConfiguration;

	private final ExternalAccount credentials;

	/**
	 * May be null; it is only used when the repository info is built.
	 */
	private final @Nullable CommitTreeIndex foreignCommitTreeIndex;

	public ArtifactoryFilesRetriever(@Nullable ProjectConfiguration projectConfiguration, ConnectorConfiguration connectorConfiguration,
			ExternalAccount credentials, @Nullable CommitTreeIndex foreignCommitTreeIndex) {
		this.projectConfiguration = projectConfiguration;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	@Override
	public Collection<String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The option value is used as is, with no default context path, unlike the connection
		// class.
		String publicContextPath = connectorConfiguration.getOptionValue("Public Context Path");
		SimpleArtifactoryClient client = new SimpleArtifactoryClient(credentials, publicContextPath, LOGGER);
		// A new client and info are built on every call, so configuration changes take effect on
		// the next fetch.
		ArtifactoryRepositoryInfo info = ArtifactStoreUtils
				.createArtifactoryRepositoryInfo(connectorConfiguration, foreignCommitTreeIndex);
		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectConfiguration, connectorConfiguration, info, client);
	}

}
