/*
 * Synchronizer variant that authenticates to GitHub as an app installation instead of with
 * configured credentials. The engine injects read-only option and installation indexes, a writable
 * access token index, and the server URL and repository path step parameters. init combines them
 * in an access helper to obtain an installation token, stores it as the password and hands it to a
 * GitHubIssueClient with no user name, then registers the standard field mappings. The repository
 * path also supplies the identifier the base class queries.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes work items from GitHub with Melnevo. Uses app-based authentication.
 */
public class AppBasedGitHubIssueChangeSynchronizer extends GitHubIssueChangeSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex optionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	/**
	 * The only index with write access; it is handed to the access helper together with the other
	 * two.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/**
	 * The name must match the "githubServerUrl" trigger parameter set by
	 * AppBasedGitHubIssueConnectorDescriptor.
	 */
	@StepParameter("githubServerUrl")
	private String gitHubServerUrl;

	/**
	 * The name must match the "repository-path" trigger parameter set by
	 * AppBasedGitHubIssueConnectorDescriptor.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	@Override
	protected void initializeFieldsFromExternalAccount() {
		// leave empty, initialization happens centrally for synchronizers
	}

	@Override
	protected void init() throws BugTrackerException {
		// The constructor reference makes the helper report its own failures as
		// BugTrackerException.
		GitHubAppBasedRepositoryAccessHelper<BugTrackerException> repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(
				gitHubServerUrl, repositoryPath, installationIndex, optionIndex, accessTokenIndex, BugTrackerException::new,
				LOGGER);
		try {
			String installationAccessToken = repositoryAccessHelper.getInstallationAccessToken();
			setPassword(installationAccessToken);

			// The API server comes from the application description rather than directly from
			// gitHubServerUrl; the null user name means the token alone authenticates.
			gitHubClient = new GitHubIssueClient(repositoryAccessHelper.getApplicationDescription().getApiServer(), null,
					installationAccessToken, LOGGER);
		} catch (ServiceCallException | StorageException e) {
			// Service and storage failures are both wrapped, so callers see only
			// BugTrackerException.
			throw new BugTrackerException("Failed to initialize GitHub issue tracker.", e);
		}

		// Runs only after the client exists; if token retrieval throws, no field mappings are
		// registered.
		determineStandardFieldTypeMappings();
	}

	@Override
	protected PlatformRepositoryIdentifier getRepositoryIdentifier() {
		// Parses an owner/name path such as 'example-org/example-client' anew on each call.
		return PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
	}
}
