/*
 * Opens Git connections to a GitHub repository, authenticated with a token obtained through a
 * GitHub App client helper. The full constructor records the repository URI. It builds the helper
 * with the repository path, a server URL derived from that URI, and the installation, server
 * option and access token indices. createConnection asks the helper for an installation token on
 * every call and passes it as the password for the fixed user "x-access-token". Storage, service
 * and URI parsing failures are all rethrown as RepositoryException.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Repository connector for github. */
public class GitHubRepositoryConnector extends
		GitRepositoryConnector {

	/** Repository URI to use for JGit when cloning. */
	@StepParameter("repository-uri")
	private String repositoryUri;

	@StepParameterObject
	private final GitHubClientHelper<RepositoryException> clientHelper;

	/** Required constructor */
	public GitHubRepositoryConnector(Logger interactionLogger) {
		// This constructor leaves repositoryUri unset and gives the helper only the exception
		// factory and logger, with no repository or server data.
		clientHelper = new GitHubClientHelper<>(RepositoryException::new, interactionLogger);
	}

	/** Constructor including credentials. */
	public GitHubRepositoryConnector(GitHubRepositoryConnectorDescriptor connectorDescriptor,
									 GitHubInstallationIndex installationIndex,
									 ServerOptionIndex serverOptionIndex,
									 AccessTokenIndex accessTokenIndex,
									 GitIndices gitIndices,
									 IBranchingLayer branchPointerIndexBranchingLayer,
									 Logger interactionLogger) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
		// Kept as a string, the same form the "repository-uri" step parameter uses; it is parsed
		// into a URI only in createConnection.
		repositoryUri = connectorDescriptor.getRepositoryUri().toString();
		clientHelper = new GitHubClientHelper<>(
				connectorDescriptor.getRepositoryPath(),
				getGitHubServerUrl(repositoryUri, connectorDescriptor),
				installationIndex,
				serverOptionIndex,
				accessTokenIndex,
				RepositoryException::new,
				interactionLogger
		);
	}


	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
													IParallelTaskExecutor parallelTaskExecutor)
			throws RepositoryException {
		try {
			String installationToken = clientHelper.getInstallationToken();
			// The local variable shadows the field of the same name, so the field is read through
			// this; a malformed value fails here on each connection attempt, not at construction.
			URI repositoryUri = new URI(this.repositoryUri);

			return new GitRepositoryConnection(
					getBaseParameters(),
					gitParameters,
					new GitCredentials("x-access-token", installationToken, repositoryUri, getPrivateKeyOption()),
					cancelable,
					true
			);
		} catch (StorageException | ServiceCallException | URISyntaxException e) {
			// Token, storage and URI parsing failures are all rethrown as RepositoryException, the
			// connector's declared failure type.
			throw new RepositoryException(e);
		}
	}

	/**
	 * The first parameter receives the repository URI from the constructor, not the repository
	 * path.
	 */
	private static String getGitHubServerUrl(String repositoryPath,
											 GitHubRepositoryConnectorDescriptor connectorDescriptor) {
		// The default is kept if the URI does not parse as a URL; the failure is only logged at
		// info level, never thrown.
		String githubServerUrl = GitHubRepositoryConnectorDescriptor.DEFAULT_GITHUB_URL;
		try {
			URL url = new URL(repositoryPath);
			// Only protocol, host and an explicit port survive, and the path is dropped. getPort
			// returns -1 when no port is given, so no colon is added; the result has no trailing
			// slash, unlike the default.
			githubServerUrl = url.getProtocol() + "://" + url.getHost()
					+ (url.getPort() != -1 ? ":" + url.getPort() : "");
		} catch (MalformedURLException ex) {
			// The message names the descriptor's repository path, not the URI that failed to
			// parse.
			LogManager.getLogger().info("Failed to get GitHub Server URL for "
					+ connectorDescriptor.getRepositoryPath() + ". Using default GitHub "
					+ GitHubRepositoryConnectorDescriptor.DEFAULT_GITHUB_URL + " instead.");
		}
		return githubServerUrl;
	}
}
