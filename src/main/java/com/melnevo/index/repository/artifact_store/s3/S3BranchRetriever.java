/*
 * Lists the branch names present in an S3 repository by building repository info from the
 * connector configuration and a store client from the given account, then letting the store
 * extract branches from object keys.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.util.Set;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class S3BranchRetriever implements IBranchRetriever {

	private final ExternalAccount credentials;
	private final ConnectorConfiguration connectorConfiguration;

	public S3BranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// A new client is built on each fetch, and a credentials process in the info overrides the
		// account's username and password.
		S3RepositoryInfo info = ArtifactStoreUtils.createS3RepositoryInfo(connectorConfiguration, null);
		S3ArtifactStore client = S3ArtifactStore.createS3ArtifactStore(credentials, info.getCredentialsProcess());
		return client.fetchBranches(info);
	}
}
