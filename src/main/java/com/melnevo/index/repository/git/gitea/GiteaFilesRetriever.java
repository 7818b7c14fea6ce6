/*
 * Lists the files of a configured Gitea repository. fetchFiles resolves the clone URI through the
 * Gitea API using the stored account. It then passes that URI, together with the connector
 * configuration, server options and credentials, to GitPreviewUtils. The three fields are set once
 * in the constructor and never reassigned.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitPreviewUtils;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.net.URI;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NonNull;

public final class GiteaFilesRetriever implements IFilesRetriever {
	private static final Logger LOGGER = LogManager.getLogger();
	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @NonNull ExternalAccount credentials;

	public GiteaFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration, @NonNull ExternalAccount credentials) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// Throws ProjectConfigurationException when the "Repository Path" option is absent, and a
		// server-side lookup failure stops the call before any Git access.
		URI repositoryUri = GiteaUtils.getRepositoryCloneUri(connectorConfiguration, credentials, LOGGER);

		return GitPreviewUtils.retrieveFilesFromGit(repositoryUri, connectorConfiguration, serverOptionIndex,
				credentials, false);
	}
}
