package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.IBranchRetriever;

import java.net.URI;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * Handles retrieving branches from git-based repositories.
 */
@NullMarked
public class GitBranchRetriever implements IBranchRetriever {

	/**
	 * The connector config from which to retrieve the branches.
	 */
	protected final ConnectorConfiguration connectorConfiguration;

	/**
	 * The {@link ExternalAccount} this retriever is associated to
	 */
	protected final ExternalAccount account;

	protected final ServerOptionIndex serverOptionIndex;

	/**
	 * The suffix of the repository path in order to access the corresponding repository using a uri.
	 */
	private final String repositoryNameOrPathSuffix;

	public GitBranchRetriever(ConnectorConfiguration connectorConfiguration, ExternalAccount account,
							  ServerOptionIndex serverOptionIndex, String repositoryNameOrPathSuffix) {
		this.connectorConfiguration = connectorConfiguration;
		this.account = account;
		this.serverOptionIndex = serverOptionIndex;
		this.repositoryNameOrPathSuffix = repositoryNameOrPathSuffix;
	}

	@Override
	public Set<String> fetchBranches() throws RepositoryException, ProjectConfigurationException {
		// The account's URI is adjusted with the repository name or path suffix before branches
		// are fetched.
		return fetchBranchesAtUri(account, connectorConfiguration,
				GitRepositoryConnector.adjustGitUrlAndConvertToUri(
						getRepositoryUri(account, connectorConfiguration),
						repositoryNameOrPathSuffix
				));
	}

	/**
	 * Returns the repository URL in string format that will be used to check out the analysis repository. May be
	 * overridden by subclasses to retrieve the URL differently.
	 */
	protected String getRepositoryUri(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException, RepositoryException {
		// Subclasses may derive the URL in another way; by default the account URI is used
		// unchanged.
		return credentials.uri;
	}

	/**
	 * Fetches the branches of the repository at the given URI that is usually the repository of the branches
	 * retriever. The repository URI can be different, however, e.g. to fetch the branches of a fork of a repository.
	 */
	protected Set<String> fetchBranchesAtUri(ExternalAccount credentials, ConnectorConfiguration connectorConfiguration, URI repositoryUri) throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryUri);
		// File repositories are read directly, because ls-remote cannot list local repositories,
		// and they need no credentials.
		if (protocol == EGitProtocol.FILE) {
			return GitBranchRetrieverUtils.getBranchesFromLocalGitRepository(repositoryUri);
		}

		// The SSH key id is read from the connector option and passed to the credentials provider
		// for every non-file protocol.
		String sshPrivateKeyId = connectorConfiguration.getOptionValue("SSH Private Key ID");
		return GitBranchRetrieverUtils.getGitBranches(
				repositoryUri,
				GitPreviewUtils.getCredentialsProvider(serverOptionIndex, protocol, credentials, sshPrivateKeyId));
	}
}
