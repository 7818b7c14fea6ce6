package com.melnevo.index.repository.git.github;

import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;

/**
 * Gives access to a GitHub repository through the installation of the GitHub App: it finds the installation and
 * creates installation tokens. The repository and indexes are given or injected as step parameters.
 *
 * @param <E> the exception lookup failures are reported with
 */
public class GitHubClientHelper<E extends Exception> {

	@StepParameter("repository-path")
	private String repositoryPath;

	@StepParameter(GitHubRepositoryConnectorDescriptor.GITHUB_SERVER_URL_PARAMETER)
	private String gitHubServerUrl;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private GitHubInstallationIndex installationIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	private final Function<String, E> exceptionFactory;

	private final Logger logger;

	/** Constructor for a helper whose repository and indexes are injected as step parameters. */
	public GitHubClientHelper(Function<String, E> exceptionFactory, Logger logger) {
		this.exceptionFactory = exceptionFactory;
		this.logger = logger;
	}

	/** Constructor. */
	public GitHubClientHelper(String repositoryPath, String gitHubServerUrl, GitHubInstallationIndex installationIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex, Function<String, E> exceptionFactory,
			Logger logger) {
		this(exceptionFactory, logger);
		this.repositoryPath = repositoryPath;
		this.gitHubServerUrl = gitHubServerUrl;
		this.installationIndex = installationIndex;
		this.serverOptionIndex = serverOptionIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns a (new or cached) token of the installation that has access to the repository. */
	public String getInstallationToken() throws E, StorageException, ServiceCallException {
		return new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl, repositoryPath, installationIndex,
				serverOptionIndex, accessTokenIndex, exceptionFactory, logger).getInstallationAccessToken();
	}

	/** Creates a client for the pull requests of the repository, authenticated as the installation. */
	public GitHubPullRequestClient createPullRequestClient() throws E, StorageException, ServiceCallException {
		return new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl, repositoryPath, installationIndex,
				serverOptionIndex, accessTokenIndex, exceptionFactory, logger).createGitHubPullRequestClient();
	}

	/** Returns the path ("owner/repository") of the repository. */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Returns the id of the installation of the GitHub App on the given server that has access to the repository
	 * (owned by the given organization or user).
	 */
	public static <X extends Exception> long findInstallationForOrganizationOrUser(String organizationOrUser,
			String gitHubServerUrl, String repositoryFullName, GitHubInstallationIndex installationIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory,
			Logger logger) throws X, StorageException, ServiceCallException {
		if (!repositoryFullName.startsWith(organizationOrUser + "/")) {
			throw exceptionFactory.apply(
					"Repository '" + repositoryFullName + "' is not owned by '" + organizationOrUser + "'.");
		}
		return new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl, repositoryFullName, installationIndex,
				serverOptionIndex, accessTokenIndex, exceptionFactory, logger).getInstallationId();
	}
}
