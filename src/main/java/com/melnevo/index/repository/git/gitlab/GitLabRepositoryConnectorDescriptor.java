/*
 * Configures the GitLab repository connector and the web hook that makes GitLab push change
 * notifications to the server. It exposes modules for credentials, build completeness and metric
 * badges, and builds a GitLabClient from the configured server URI and the access token. The clone
 * URI is asked from GitLab per project and picks SSH or HTTP depending on whether an SSH key is
 * configured. Validation requires Maintainer access whenever the connector manages the hook
 * itself. Hook setup moves a hook on the legacy endpoint to the current one, refreshes an
 * incomplete hook, or creates one. The remaining overrides name the GitLab classes that update
 * content, retrieve, persist and synchronize changes, synchronize merge requests and post merge
 * request annotations.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitlab.data.EAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * The GitLab repository connector.
 * <p>
 * Melnevo uses GitLab "Web hooks" to immediately update a project when new changes exist.
 * <p>
 * This descriptor automatically creates that "Web hook".
 */
@ConnectorDescriptor
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Passed to the base class and to every GitLabClient created by getClient.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Legacy endpoint used for push notifications. Existing web hooks pointing to it are updated to
	 * {@link #GITLAB_HOOK_END_POINT}.
	 */
	public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

	/** Endpoint used for push notifications. */
	public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

	/** The username used for the HTTP requests to GitLab. */
	static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	/**
	 * Credentials are resolved without validation and the server URL keeps its trailing slash.
	 */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule =
			CredentialsConnectorModule.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	/**
	 * Feeds both the merge request synchronizer trigger parameters and the derived polling
	 * interval.
	 */
	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule
			= new BuildCompletenessConnectorModule();

	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB, LOGGER);
		defaultBranchName = "main";
		// Hides the base option with this label, so it is not offered for GitLab.
		hideOption("Enable Voting for Findings");
		autoExpose();
	}

	public GitLabClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = resolveExternalAccount();
		// Uses the base class's configured server URI rather than this class's override, since the
		// override itself calls getClient and would recurse. The token from the resolved account
		// serves as the client's password.
		return new GitLabClient(super.getRepositoryUri().toString(), credentials.password, LOGGER);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// With server URI S and repository path "group/project", the template becomes
		// S/group/project/commit/{commitId}.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), repositoryPath, "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), repositoryPath,
				"merge_requests/{mergeRequestId}/diffs?commit_id={commitId}");
	}

	/**
	 * @see #resolveProjectUri(GitLabProject, URI, String)
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			// Asks GitLab for the project's own clone URI instead of returning the server URI;
			// service failures are turned into validation errors that name the repository.
			return resolveProjectUri(getClient().getProject(getRepositoryPath()), super.getRepositoryUri(),
					getPrivateKeyId());
		} catch (ServiceCallException e) {
			throw GitLabConnectorErrorHandler.toValidationException(e,
					"acquire the repository URL for repository " + getRepositoryPath());
		}
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		ExternalAccount credentials = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		// Keeps account name, URI and token but always sets the fixed GitLab token user name as
		// the username.
		return new ExternalAccount(credentials.accountName, credentials.uri,
				GITLAB_TOKEN_USER_NAME, credentials.password);
	}

	/**
	 * Resolves the clone URI of the given project. The SSH URI is used if an SSH key is configured, otherwise the HTTP
	 * URI. If the server is addressed via {@code localhost} but GitLab reports an HTTP URI with a different host (e.g.
	 * when running in a docker container), the host is replaced by {@code localhost}.
	 */
	@VisibleForTesting
	static URI resolveProjectUri(GitLabProject project, URI serverUri, @Nullable String sshKeyId) {
		URI projectUri = project.getHttpUriToRepo();
		if (!StringUtils.isEmpty(sshKeyId)) {
			// A configured SSH key switches to the SSH URI, which is first passed through
			// GitUtils.rewriteGitAtUrl so that URI.create can parse it.
			projectUri = URI.create(GitUtils.rewriteGitAtUrl(project.getSshUriToRepo()));
		}
		// All three conditions must hold: the server is addressed as localhost, the project URI
		// does not start with the server URI, and its scheme is plain http. Only the host is
		// replaced; the scheme, port and path of the project URI stay, and SSH or https URIs are
		// never rewritten.
		if (serverUri.getHost().equals("localhost") && !projectUri.toString().startsWith(serverUri.toString())
				&& projectUri.getScheme().equals("http")) {
			projectUri = UriBuilder.fromUri(projectUri).host("localhost").build();
		}
		return projectUri;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// When automatic webhook creation is disabled, hooks are set up manually, so Maintainer
		// access is not required.
		if (!disableAutomaticWebhookCreation) {
			try {
				// Enum compareTo compares declaration order, so every level declared before
				// MAINTAINER in EAccessLevel is rejected.
				if (getClient().getProjectAccessLevel(getRepositoryPath()).compareTo(EAccessLevel.MAINTAINER) < 0) {
					throw new ConnectorValidationException("The configured GitLab user must have at least 'Maintainer' access level on this repository to configure the web hooks.\n"
							+ "You can either:\n"
							+ "- Grant the configured GitLab user the required permissions.\n"
							+ "- Proceed now by selecting the 'Disable automatic webhook creation' expert option and setting up webhooks manually later.\n"
							+ "See our documentation for instructions.");
				}
			} catch (ServiceCallException e) {
				// A failed access level query is reported as a validation error rather than being
				// ignored.
				throw GitLabConnectorErrorHandler.toValidationException(e, "check the project access level");
			}
		}
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// The endpoint is appended directly to the base URL, with no separator added.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
		GitLabClient client = getClient();
		List<GitLabHook> hooks = client.listProjectHooks(getRepositoryPath());
		// A hook counts as legacy only if it points at the legacy URL and fires on both push and
		// merge request events.
		Optional<GitLabHook> legacyMatchingHook =
				hooks.stream().filter(hook -> legacyUrl.equals(hook.getUrl())
						&& hook.signalsPushEvents() && hook.signalsMergeRequestEvents()).findFirst();

		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

		if (legacyMatchingHook.isPresent()) {
			// The legacy hook is moved to the new URL in place, so no second hook is created, and
			// the hooks on the new URL are not checked in this call.
			client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryPath(), expectedUrl);
		} else {
			Optional<GitLabHook> matchingHook =
					hooks.stream().filter(hook -> expectedUrl.equals(hook.getUrl())
							&& hook.signalsPushEvents() && hook.signalsMergeRequestEvents()).findFirst();
			// A hook on the expected URL counts only if it fires on push and merge request events;
			// otherwise none matches and a further hook is created below.
			if (matchingHook.isPresent()) {
				GitLabHook hook = matchingHook.get();
				// The matching hook is updated only if it lacks build job or note events; a hook
				// that already fires on all four is left as it is.
				if (!hook.signalsBuildJobEvents()
						|| !hook.signalsNoteEvents()) {
					client.updateProjectHook(hook.getId(), getRepositoryPath(), expectedUrl);
				}
			} else {
				// Reached when no hook, legacy or current, points at the server with push and
				// merge request events.
				client.createProjectHook(getRepositoryPath(), expectedUrl);
			}
		}
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		// This and the following overrides return the GitLab-specific classes the base descriptor
		// uses for content updates, change retrieval, persistence and synchronization.
		return GitLabContentUpdater.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return GitLabChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return GitLabChangePersister.class;
	}

	@Override
	public Class<GitLabMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return GitLabMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return GitLabChangeSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected void setPullRequestSynchronizerParameters(
			TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger) throws ProjectConfigurationException {
		super.setPullRequestSynchronizerParameters(trigger);
		// The base parameters are applied first, then the build completeness module adds its own
		// to the same trigger.
		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// The configured merge request polling interval is adjusted by the build completeness
		// module before use.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}


	@Override
	protected boolean supportsCloningViaSsh() {
		// Allows cloning via SSH, which resolveProjectUri honours when an SSH key id is set.
		return true;
	}

	@Override
	protected boolean getTestCoverageBadgeDefault() {
		// The test coverage badge is on by default for GitLab, matching supportsTestCoverageBadge
		// below.
		return true;
	}

	@Override
	protected boolean supportsTestCoverageBadge() {
		return true;
	}

	@TestOnly
	protected MetricBadgesConnectorModule getMetricBadgesModule() {
		// Gives tests access to the exposed metric badges module.
		return metricBadgesModule;
	}
}
