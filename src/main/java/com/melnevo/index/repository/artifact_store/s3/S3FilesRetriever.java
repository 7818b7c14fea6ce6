/*
 * Lists the file paths held in an S3 artifact store for one connector. The constructor only stores
 * its four arguments. Each call to fetchFiles builds the repository info from the connector
 * configuration and the optional foreign commit tree index. It then opens an S3 artifact store
 * from the account credentials and the info's credentials process, and hands both to the shared
 * artifact store helper that does the listing.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves the list of "filepaths" from the provided S3 source.
 */
public final class S3FilesRetriever implements IFilesRetriever {

	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @Nullable ProjectConfiguration projectConfiguration;
	private final @NonNull ExternalAccount credentials;
	/**
	 * May be null; it is passed unchanged to the helper that builds the repository info.
	 */
	private final @Nullable CommitTreeIndex foreignCommitTreeIndex;

	public S3FilesRetriever(@NonNull ConnectorConfiguration connectorConfiguration,
			@Nullable ProjectConfiguration projectConfiguration, @NonNull ExternalAccount credentials,
			@Nullable CommitTreeIndex foreignCommitTreeIndex) {
		this.connectorConfiguration = connectorConfiguration;
		this.projectConfiguration = projectConfiguration;
		this.credentials = credentials;
		this.foreignCommitTreeIndex = foreignCommitTreeIndex;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		S3RepositoryInfo info = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration,
				foreignCommitTreeIndex);
		// A new artifact store is created on every call; nothing is cached between calls.
		return ArtifactStoreUtils.fetchFilesFromArtifactStore(projectConfiguration, connectorConfiguration, info,
				S3ArtifactStore.createS3ArtifactStore(credentials, info.getCredentialsProcess())
		);
	}

}
