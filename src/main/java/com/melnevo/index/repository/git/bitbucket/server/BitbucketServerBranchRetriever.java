/*
 * Lists the branch names of a Bitbucket Server repository. fetchBranches first resolves the clone
 * URI through BitbucketDataCenterGitUtils, which makes a server request with the stored account,
 * and then hands that URI and the same username and password to GitBranchRetrieverUtils for the
 * git-level listing. Exceptions from either step propagate unchanged.
 */
package com.melnevo.index.repository.git.bitbucket.server;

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
public class BitbucketServerBranchRetriever implements IBranchRetriever {

	/**
	 * Passed as the interaction logger for the server client built during URI resolution.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	public BitbucketServerBranchRetriever(ConnectorConfiguration connectorConfiguration,
										  ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// The URI is resolved on every call, so a changed repository path or clone URL takes
		// effect without rebuilding the retriever.
		URI url = BitbucketDataCenterGitUtils.getRepositoryUri(connectorConfiguration, credentials, LOGGER);
		return GitBranchRetrieverUtils.getGitBranches(url, credentials.username, credentials.password);
	}
}
