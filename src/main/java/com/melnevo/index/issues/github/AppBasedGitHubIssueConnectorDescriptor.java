/*
 * Connector descriptor for GitHub issues reached through an app installation. The server URL and
 * repository path are exposed as required configuration options, and the constructor hides the
 * Projects and Custom Fields options. When a trigger is configured, these values are copied into
 * step parameters that AppBasedGitHubIssueChangeSynchronizer reads. validate builds an access
 * helper from global storage, checks that the user is a repository collaborator, runs a test issue
 * query with the installation token, and only after these checks pass runs the base validation.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Descriptor for the AppBasedGitHubIssueConnector. Uses app-based authentication.
 */
@ConnectorDescriptor
public class AppBasedGitHubIssueConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@ConfigExposed(
			name = "GitHub Server URL",
			description = "The URL the GitHub instance is reachable at.",
			required = true
	)
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	@ConfigExposed(
			name = "Repository Path",
			description = "The path of the repository, e.g. 'example-org/example-client'.",
			visibility = ConfigExposed.EConfigVisibility.DEFAULT,
			required = true
	)
	protected String repositoryPath;

	/** ctor */
	public AppBasedGitHubIssueConnectorDescriptor() {
		super(EIssueTracker.GITHUB_APP_BASED);
		// Both Projects and Custom Fields are hidden here, while the credentials-based GitHub
		// descriptor hides only Custom Fields.
		hideOption("Projects");
		hideOption("Custom Fields");
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return AppBasedGitHubIssueChangeSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		// Base parameters are set first, then the app-specific ones are added to the same builder.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// account-identifier gets a fixed placeholder text instead of a real account value.
		issueTrackerTriggerBuilder.setTriggerParameter("account-identifier", "account identifier unavailable");
		// These keys match the @StepParameter names in AppBasedGitHubIssueChangeSynchronizer,
		// which reads them back during synchronization.
		issueTrackerTriggerBuilder.setTriggerParameter("repository-path",
				repositoryPath);
		issueTrackerTriggerBuilder.setTriggerParameter("githubServerUrl", gitHubServerUrl.url());
	}

	/**
	 * Builds the helper from the context's global storage; a StorageException while doing so
	 * becomes a ConnectorValidationException, and the constructor reference lets the helper raise
	 * ConnectorValidationException for its own errors.
	 */
	private GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> createRepositoryAccessHelper() throws ConnectorValidationException {
		try {
			return new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl.url(), repositoryPath,
					getContext().getGlobalStorageSystem(), ConnectorValidationException::new,
					LOGGER);
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private PlatformRepositoryIdentifier getRepositoryId() throws ConnectorValidationException {
		// The supplied constructor makes a malformed repository path surface as
		// ConnectorValidationException.
		return PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath, ConnectorValidationException::new);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		try {
			GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper = createRepositoryAccessHelper();
			PlatformRepositoryIdentifier repositoryId = getRepositoryId();
			AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(repositoryAccessHelper.getApplicationDescription(),
					repositoryAccessHelper.getInstallationAccessToken(), repositoryId, getContext(), LOGGER);
			validateAccountDetails(repositoryAccessHelper, repositoryId);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
		// Base validation runs only after all GitHub checks have passed.
		super.validate();
	}

	/**
	 * The application description and installation token are requested from the helper again here
	 * instead of reusing the values fetched in validate.
	 */
	private static void validateAccountDetails(GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper, PlatformRepositoryIdentifier repositoryId) throws ConnectorValidationException {
		try {
			// This client uses the "x-access-token" username with the installation token, unlike the
			// synchronizer, which uses the token alone.
			GitHubIssueClient client = new GitHubIssueClient(repositoryAccessHelper.getApplicationDescription().getApiServer(), "x-access-token",
					repositoryAccessHelper.getInstallationAccessToken(), LOGGER);
			// The check passes when this request does not throw; a service or storage failure
			// becomes ConnectorValidationException.
			client.testGetIssues(repositoryId);

		} catch (ServiceCallException | StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
