/*
 * Lists the files of a configured Bitbucket Server repository. fetchFiles resolves the clone URI
 * through BitbucketDataCenterGitUtils, which contacts the server with the stored account, then
 * passes that URI with the connector configuration, server options and credentials to
 * GitPreviewUtils.retrieveFilesFromGit.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

public final class BitbucketServerFilesRetriever implements IFilesRetriever {

	/**
	 * Passed as the interaction logger for the server client used while resolving the URI.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull ConnectorConfiguration connectorConfiguration;

	private final @NonNull ExternalAccount credentials;

	public BitbucketServerFilesRetriever(
			@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials
	) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles()
			throws RepositoryException, ProjectConfigurationException {
		// The URI is resolved on each call, so a missing path or a server failure surfaces from
		// fetchFiles as ProjectConfigurationException or RepositoryException before any file
		// listing starts.
		return GitPreviewUtils.retrieveFilesFromGit(
				BitbucketDataCenterGitUtils.getRepositoryUri(connectorConfiguration, credentials, LOGGER),
				connectorConfiguration,
				serverOptionIndex,
				credentials,
				false
		);
	}
}
