/*
 * Lists the files of an Azure DevOps git repository under the IFilesRetriever contract. The
 * constructor only stores the server options, the connector configuration and an optional account.
 * fetchFiles first resolves the repository URI through AzureDevOpsGitUtils. It then passes that
 * URI, the same configuration, options and account to GitPreviewUtils.retrieveFilesFromGit and
 * returns the strings it yields.
 */
package com.melnevo.index.repository.git.azure_devops;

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
import org.jspecify.annotations.Nullable;

/** {@link IFilesRetriever} for Git repositories on Azure DevOps. */
public final class AzureDevOpsGitFilesRetriever implements IFilesRetriever {
	private static final Logger LOGGER = LogManager.getLogger();
	private final @NonNull ServerOptionIndex serverOptionIndex;
	private final @NonNull ConnectorConfiguration connectorConfiguration;
	/**
	 * May be null, and is passed as is to both the URI lookup and the file retrieval.
	 */
	private final @Nullable ExternalAccount credentials;
	public AzureDevOpsGitFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex, @NonNull ConnectorConfiguration connectorConfiguration, @Nullable ExternalAccount credentials) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}
	/**
	 * Nothing is cached: each call resolves the URI again, and exceptions from either step reach
	 * the caller.
	 */
	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		return GitPreviewUtils.retrieveFilesFromGit(
				AzureDevOpsGitUtils.getGitRepoUri(credentials, connectorConfiguration, LOGGER), connectorConfiguration, serverOptionIndex, credentials, false);
	}
}
