/*
 * Lists the branch names of a GitLab repository. It resolves the repository's Git URI from the
 * connector configuration and credentials, then queries it with the account's user name and
 * password.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitBranchRetrieverUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Retrieves the branches of a GitLab repository.
 */
@NullMarked
public class GitLabBranchRetriever implements IBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	public GitLabBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// The URI is resolved again on every call rather than cached. Nothing here is caught, so a
		// RepositoryException or ProjectConfigurationException from the lookup propagates
		// directly.
		URI repoUri = GitLabGitUtils.getRepositoryUri(connectorConfiguration, credentials, LOGGER);
		return GitBranchRetrieverUtils.getGitBranches(repoUri, credentials.username, credentials.password);
	}
}
