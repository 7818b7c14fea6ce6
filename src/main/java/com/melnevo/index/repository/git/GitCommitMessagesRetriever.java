package com.melnevo.index.repository.git;

import java.net.URI;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.UriBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.retrievers.ICommitMessagesRetriever;

/** Retrieves the latest commit messages of a branch of a git repository, before the repository is analyzed. */
@NullMarked
public class GitCommitMessagesRetriever implements ICommitMessagesRetriever {

	private final ConnectorConfiguration connectorConfiguration;

	private final ExternalAccount externalAccount;

	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public GitCommitMessagesRetriever(ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem storageSystem, ExternalAccount externalAccount) throws StorageException {
		this.connectorConfiguration = connectorConfiguration;
		this.externalAccount = externalAccount;
		this.serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
	}

	@Override
	public List<String> fetchCommitMessages(String branch) throws RepositoryException, ProjectConfigurationException {
		return GitPreviewUtils.retrieveCommitMessagesFromGit(branch, getRepositoryUri(), connectorConfiguration,
				serverOptionIndex, externalAccount, isGerrit());
	}

	/** Returns the URI of the repository: the account's URL with the configured path suffix. */
	protected URI getRepositoryUri() throws ProjectConfigurationException, RepositoryException {
		String pathSuffix = connectorConfiguration
				.getOptionValue(UriBasedRepositoryConnectorDescriptorBase.PATH_SUFFIX_OPTION);
		if (pathSuffix == null) {
			pathSuffix = "";
		}
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(externalAccount.uri, pathSuffix);
	}

	/** Returns whether the repository is hosted by Gerrit, whose changes are fetched as well. */
	protected boolean isGerrit() {
		return false;
	}

	/** Returns the configuration of the connector. */
	protected ConnectorConfiguration getConnectorConfiguration() {
		return connectorConfiguration;
	}

	/** Returns the account of the repository. */
	protected ExternalAccount getExternalAccount() {
		return externalAccount;
	}
}
