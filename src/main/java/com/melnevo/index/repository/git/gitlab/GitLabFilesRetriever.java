/*
 * Lists the files of a GitLab repository for preview. fetchFiles first asks the GitLab API,
 * through GitLabGitUtils, for the project's HTTP clone URI under the configured repository path.
 * It then passes that URI, together with the connector configuration, server options and account
 * credentials, to the shared Git preview retrieval.
 */
package com.melnevo.index.repository.git.gitlab;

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

public final class GitLabFilesRetriever implements IFilesRetriever {

	/**
	 * This logger also serves as the interaction logger for the GitLab client during the URI
	 * lookup.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @NonNull ExternalAccount credentials;

	public GitLabFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration, @NonNull ExternalAccount credentials) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		// The URI lookup runs before any Git access, so a failed API call shows up as a
		// RepositoryException and no files are retrieved.
		return GitPreviewUtils.retrieveFilesFromGit(
				GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, LOGGER), connectorConfiguration,
				serverOptionIndex, credentials, false);
	}

}
