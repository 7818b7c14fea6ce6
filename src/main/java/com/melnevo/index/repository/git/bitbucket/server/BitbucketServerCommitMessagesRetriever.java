/*
 * Wires Bitbucket Server into the generic Git commit-message retrieval: the constructor hands
 * configuration, storage and account to GitCommitMessagesRetriever unchanged, and the only
 * override finds the repository URI from the HTTP clone URL the server reports instead of deriving
 * it locally.
 */
package com.melnevo.index.repository.git.bitbucket.server;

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

/**
 * Retrieves commit messages from a Bitbucket Server repository
 */
@NullMarked
public class BitbucketServerCommitMessagesRetriever extends GitCommitMessagesRetriever {

	/**
	 * Retrieves commit messages via Git from the Bitbucket Server repository.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public BitbucketServerCommitMessagesRetriever(
			ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem storageSystem,
			ExternalAccount externalAccount
	) throws StorageException {
		super(connectorConfiguration, storageSystem, externalAccount);
	}

	/**
	 * A missing Repository Path option or an unparsable clone URL raises
	 * ProjectConfigurationException, while a failed server call or a repository with no HTTP clone
	 * link raises RepositoryException.
	 */
	@Override
	protected URI getRepositoryUri() throws ProjectConfigurationException, RepositoryException {
		// Each call asks the server for the clone URL again.
		return BitbucketDataCenterGitUtils.getRepositoryUri(getConnectorConfiguration(), getExternalAccount(),
				LOGGER);
	}

}
