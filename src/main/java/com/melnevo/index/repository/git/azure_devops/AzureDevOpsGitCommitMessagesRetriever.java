/*
 * Gives the shared GitCommitMessagesRetriever the location of an Azure DevOps repository. The
 * constructor forwards the connector configuration, global storage system and external account to
 * the base class. The single override derives the repository URI from the account and
 * configuration that the base class holds.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/** Retrieves the commit messages of a git repository hosted on Azure DevOps. */
@NullMarked
public class AzureDevOpsGitCommitMessagesRetriever extends GitCommitMessagesRetriever {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A StorageException from the base constructor propagates, so no retriever is created.
	 */
	public AzureDevOpsGitCommitMessagesRetriever(
			ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem globalStorageSystem,
			ExternalAccount externalAccount)
			throws StorageException {
		super(connectorConfiguration, globalStorageSystem, externalAccount);
	}

	/**
	 * Unlike the branch retriever, this returns the URI object itself. The URI is resolved again
	 * on every call.
	 */
	@Override
	protected URI getRepositoryUri() throws ProjectConfigurationException, RepositoryException {
		return AzureDevOpsGitUtils.getGitRepoUri(getExternalAccount(), getConnectorConfiguration(), LOGGER);
	}
}
