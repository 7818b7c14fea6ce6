/*
 * Supplies the Azure DevOps repository location to the shared git branch logic in
 * GitBranchRetriever. The constructor forwards the connector configuration, account and server
 * options to the base class unchanged. The only override resolves the repository URI through
 * AzureDevOpsGitUtils and returns it as text.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitBranchRetriever;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * The {@link AzureDevOpsGitBranchRetriever} retrieves the branches of a git repository hosted on Azure DevOps.
 */
@NullMarked
public class AzureDevOpsGitBranchRetriever extends GitBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	public AzureDevOpsGitBranchRetriever(ConnectorConfiguration connectorConfiguration,
										 ExternalAccount account,
										 ServerOptionIndex serverOptionIndex) {
		super(connectorConfiguration, account, serverOptionIndex, "");
	}

	/**
	 * This class's logger is passed along, so messages logged while the URI is resolved appear
	 * under this class. Configuration and repository exceptions from the lookup reach the caller
	 * unchanged.
	 */
	@Override
	protected String getRepositoryUri(ExternalAccount credentials,
									  ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		return AzureDevOpsGitUtils.getGitRepoUri(credentials, connectorConfiguration, LOGGER).toString();
	}
}
