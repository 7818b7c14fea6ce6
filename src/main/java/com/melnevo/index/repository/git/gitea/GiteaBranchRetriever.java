/*
 * Lists the branch names of a Gitea repository. fetchBranches first asks the Gitea API, through
 * GiteaUtils, for the repository's clone URI. It then hands that URI and the account's username
 * and password to GitBranchRetrieverUtils, so each call makes one API request before the Git
 * branch listing.
 */
package com.melnevo.index.repository.git.gitea;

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

@NullMarked
public class GiteaBranchRetriever implements IBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	public GiteaBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// The clone URI comes from the server, not from the configuration, so an unknown
		// repository or a missing clone URL fails here before any Git access.
		URI repositoryCloneUri = GiteaUtils.getRepositoryCloneUri(connectorConfiguration, credentials, LOGGER);
		return GitBranchRetrieverUtils.getGitBranches(repositoryCloneUri, this.credentials.username,
				this.credentials.password);
	}
}
