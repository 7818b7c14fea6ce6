package com.melnevo.index.repository.git;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.UriBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

/** Lists the files on the default branch of a git repository, before the repository is analyzed. */
public class GitFilesRetriever implements IFilesRetriever {

	private final ServerOptionIndex serverOptionIndex;

	private final ConnectorConfiguration connectorConfiguration;

	private final ExternalAccount credentials;

	/** Constructor. */
	public GitFilesRetriever(ServerOptionIndex serverOptionIndex, ConnectorConfiguration connectorConfiguration,
			ExternalAccount credentials) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
		this.credentials = credentials;
	}

	@Override
	public Collection<String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		return GitPreviewUtils.retrieveFilesFromGit(getRepositoryUri(), connectorConfiguration, serverOptionIndex,
				credentials, isGerrit());
	}

	/** Returns the URI of the repository: the account's URL with the configured path suffix. */
	protected URI getRepositoryUri() throws ProjectConfigurationException {
		String pathSuffix = connectorConfiguration
				.getOptionValue(UriBasedRepositoryConnectorDescriptorBase.PATH_SUFFIX_OPTION);
		if (pathSuffix == null) {
			pathSuffix = "";
		}
		return GitRepositoryConnector.adjustGitUrlAndConvertToUri(credentials.uri, pathSuffix);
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
	protected ExternalAccount getCredentials() {
		return credentials;
	}
}
