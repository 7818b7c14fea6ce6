/*
 * Connector descriptor for GitHub issues that authenticates with URL, username and password
 * credentials. The credentials module strips trailing slashes and is exposed as configuration. It
 * receives validateAccountDetails as its validation callback and writes the credentials into the
 * trigger that runs CredentialsBasedGitHubIssueChangeSynchronizer. Validation parses the owner and
 * repository from the URL and runs a test issue query. When a password is given without a
 * username, it also checks the user endpoint.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for the GitHub IssueManager which uses the GitHubIssueClient to retrieve issue information.
 */
@ConnectorDescriptor
public class GitHubBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Field initializers run before the constructor body, so the module already exists when
	 * autoExpose runs.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails,
			CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH
	);

	/** ctor */
	public GitHubBugTrackerConnectorDescriptor() {
		super(EIssueTracker.GITHUB);
		// Only Custom Fields is hidden, so Projects stays visible, unlike in the app-based
		// descriptor.
		hideOption("Custom Fields");
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return CredentialsBasedGitHubIssueChangeSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Credential values reach the trigger through the module, not through explicit
		// setTriggerParameter calls.
		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);
	}

	private void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		// An unparseable URL is rejected before any client is built.
		if (repositoryData.isEmpty()) {
			throw new ConnectorValidationException("Invalid repository url: " + url);
		}
		String repositoryOwner = repositoryData.get().getFirst();
		// The server prefix is cut before the owner and repository path segments.
		String githubUrl = url.substring(0,
				url.lastIndexOf("/" + repositoryOwner + "/" + repositoryData.get().getSecond()) + 1);
		// Uses the same URL-to-API derivation as CredentialsBasedGitHubIssueChangeSynchronizer, so
		// validation talks to the same server the synchronizer will use.
		GitHubIssueClient client = new GitHubIssueClient(GitHubUtils.getApiBaseUrl(githubUrl), username,
				password, LOGGER);
		try {
			// test standard access
			client.testGetIssues(
					new PlatformRepositoryIdentifier(repositoryOwner, repositoryData.get().getSecond()));
			// The token check is skipped when a username is set, when the password is empty, or
			// during a BACKUP initialization. It therefore runs only for a non-empty password with
			// an empty username outside a backup.
			if (!StringUtils.isEmpty(username) || StringUtils.isEmpty(password)
					|| ConfigurationInitializationContext.EInitializationReason.BACKUP
					== getContext().getReason()) {
				return;
			}
			validateAccessToken(client);
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private static void validateAccessToken(GitHubIssueClient client) throws ServiceCallException {
		// This call can only be tested with a personal access token
		client.getUser();
	}
}
