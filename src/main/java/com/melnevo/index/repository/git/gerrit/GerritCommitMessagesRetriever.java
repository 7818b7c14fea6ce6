/*
 * Adapts the git commit message retriever to Gerrit. It overrides the repository URI to the
 * account's URI with the path "a/<project>" and reports itself as Gerrit; everything else is
 * inherited from the git retriever.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Retrieves commit messages from a Gerrit repository.
 */
@NullMarked
public class GerritCommitMessagesRetriever extends GitCommitMessagesRetriever {

	public GerritCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
										 GlobalStorageSystem storageSystem,
										 ExternalAccount externalAccount) throws StorageException {
		super(connectorConfiguration, storageSystem, externalAccount);
	}

	@Override
	protected URI getRepositoryUri() throws ProjectConfigurationException {
		String projectName = GerritRepositoryConnectorDescriptor
				.getGerritProjectName(getConnectorConfiguration());
		// Uses the same "a/<project>" path scheme as GerritBranchRetriever when it fetches the
		// plain git branches.
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(getExternalAccount().uri,
				UniformPathUtils.concatenate("a", projectName));
	}

	@Override
	protected boolean isGerrit() {
		// Always true for this class, so the inherited retrieval takes its Gerrit branch in every
		// case.
		return true;
	}

}
