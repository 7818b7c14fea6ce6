/*
 * Lists branches of an Artifactory repository on demand. It keeps the connector configuration and
 * the account, and on each call it builds a fresh client and repository info from them.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/**
 * Returns the branch folders inside the root of an Artifactory repository.
 */
@NullMarked
public class ArtifactoryBranchRetriever implements IBranchRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAccount credentials;

	private final ConnectorConfiguration connectorConfiguration;

	public ArtifactoryBranchRetriever(ConnectorConfiguration connectorConfiguration,
			ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// The client uses the raw "Public Context Path" option with no default applied. The
		// repository info is built without a commit tree index (null) and then handed to the
		// client's fetchBranches.
		return new SimpleArtifactoryClient(credentials,
				connectorConfiguration.getOptionValue("Public Context Path"), LOGGER)
						.fetchBranches(
								ArtifactStoreUtils.createArtifactoryRepositoryInfo(connectorConfiguration, null));
	}

}
