/*
 * Lists the branch names of an SCM-Manager Git repository. It builds the repository URI from the
 * stored credentials and the connector configuration, then reads the branches over Git with the
 * account's username and password.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitBranchRetrieverUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Fields and parameters default to non-null, so both constructor arguments are expected to be
 * present.
 */
@NullMarked
public class ScmManagerBranchRetriever implements IBranchRetriever {

	/**
	 * Passed to the URI helper.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	public ScmManagerBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	/**
	 * Each call resolves the URI again and queries the remote, so the result reflects the branches
	 * at that moment.
	 */
	@Override
	public Set<String> fetchBranches() throws ProjectConfigurationException, RepositoryException {
		return GitBranchRetrieverUtils.getGitBranches(
				ScmManagerGitUtils.getRepositoryUri(credentials, connectorConfiguration, LOGGER),
				credentials.username, credentials.password);
	}

}
