/*
 * Holds a GitHub connector's configuration and turns it into links, trigger parameters, project
 * indices and GitHub App based access. The configuration covers the server URL, an optional
 * context identifier, and the build completeness and metric badge modules. GitHub access goes
 * through one lazily created access helper, shared by getPullRequestClient,
 * getApplicationDescription and account resolution. The resolved external account is computed once
 * and reused. Resolving it fetches an installation token and runs the collaborator and server
 * version checks before returning the account. The remaining overrides return the GitHub-specific
 * updater, retriever, persister, synchronizer and annotation trigger classes, and derive the
 * polling interval from the build completeness module.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/** Descriptor for GitHub repositories. Contains configuration information GitHub API access. */
@ConnectorDescriptor
public class GitHubRepositoryConnectorDescriptor extends GitRepositoryManagementConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The {@link ExternalAccount} identifier for GitHub. */
	public static final String ACCOUNT_IDENTIFIER = "github";

	/** Name of the context identifier option. */
	public static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";
	/**
	 * The bare default is used when no context identifier is configured; otherwise it becomes
	 * "Melnevo (x)".
	 */
	public static final String CONTEXT_IDENTIFIER_DEFAULT = "Melnevo";
	/**
	 * Ends with a slash; server URLs derived by GitHubRepositoryConnector carry none.
	 */
	public static final String DEFAULT_GITHUB_URL = "https://github.com/";

	/**
	 * Equals the name of the gitHubServerUrl field.
	 */
	public static final String GITHUB_SERVER_URL_FIELD_NAME = "gitHubServerUrl";
	/**
	 * Read without a null check for link templates, trigger parameters and the access helper, so
	 * those paths need it set.
	 */
	@ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.")
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	/**
	 * The raw option is only ever read through computeContextIdentifier, never used directly.
	 */
	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description = "Optional context identifier used for uploading the status to GitHub. The status always begins with 'Melnevo', but an additional identifier can be set here if multiple projects should vote for the same GitHub repository. The resulting status will be displayed as 'Melnevo (_context identifier_)'", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private String contextIdentifier;

	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule = new BuildCompletenessConnectorModule();
	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();
	/**
	 * Wrapped with memoize so the first result of doResolveExternalAccount, which requests a token
	 * and runs validation calls, is reused by later calls.
	 */
	private final SupplierWithException<ExternalAccount, ConnectorValidationException> resolvedExternalAccount = SupplierWithException
			.memoize(this::doResolveExternalAccount);
	/**
	 * One helper instance, created on first use, serves the pull request client, the app
	 * description and account resolution.
	 */
	private final SupplierWithException<GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException>, ConnectorValidationException> repositoryAccessHelper = SupplierWithException
			.memoize(this::createRepositoryAccessHelper);

	public static final String GITHUB_SERVER_URL_PARAMETER = "github-url";
	public static final String CONTEXT_IDENTIFIER_PARAMETER = "context-identifier";

	/** Constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// Adds the check run index, used to track posted in-progress check runs, and the webhook
		// payload index on top of the base indices.
		indexCreator.createProjectIndex(GitHubCheckRunIndex.class);
		indexCreator.createProjectIndex(GitHubWebhookPayloadIndex.class);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryPath, "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() {
		// {mergeRequestId} and {commitId} remain literal placeholders in the returned template.
		return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryPath,
				"pull/{mergeRequestId}/commits/{commitId}");
	}

	/**
	 * @return the resulting context identifier based on the {@link #CONTEXT_IDENTIFIER_OPTION_NAME} value.
	 */
	public String getContextIdentifier() {
		// Returns the computed form, "Melnevo" or "Melnevo (x)", never the raw option.
		return computeContextIdentifier(contextIdentifier);
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// The first call resolves and validates; later calls get the memoized result.
		return resolvedExternalAccount.get();
	}

	/**
	 * Creates a {@link GitHubPullRequestClient} for this repository based on the GitHub Application.
	 *
	 * @throws ConnectorValidationException if authentication could not be performed.
	 */
	public GitHubPullRequestClient getPullRequestClient()
			throws ConnectorValidationException {
		try {
			// Asks the shared helper for a client on every call; storage and service failures are
			// wrapped with a message naming the repository path.
			return repositoryAccessHelper.get().createGitHubPullRequestClient();
		} catch (StorageException | ServiceCallException e) {
			throw new com.melnevo.core.analysis.configuration.ConnectorValidationException(
					"Failed to create a GitHub client for repository '" + repositoryPath + "'.", e);
		}
	}

	public GitHubApplicationDescription getApplicationDescription() throws ConnectorValidationException {
		try {
			return repositoryAccessHelper.get().getApplicationDescription();
		} catch (StorageException e) {
			throw new com.melnevo.core.analysis.configuration.ConnectorValidationException(
					"Failed to read the GitHub App description for repository '" + repositoryPath + "'.", e);
		}
	}

	private GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> createRepositoryAccessHelper()
			throws ConnectorValidationException {
		try {
			// The helper reads installation data from the context's global storage and builds its
			// own failures with ConnectorValidationException::new.
			return new GitHubAppBasedRepositoryAccessHelper<>(gitHubServerUrl.url(), repositoryPath, getContext().getGlobalStorageSystem(), ConnectorValidationException::new, LOGGER);
		} catch (StorageException e) {
			throw new com.melnevo.core.analysis.configuration.ConnectorValidationException(
					"Failed to open the GitHub App installation indexes for repository '" + repositoryPath + "'.", e);
		}
	}

	private ExternalAccount doResolveExternalAccount() throws ConnectorValidationException {
		// The repository path is parsed before any helper call, so an invalid path fails without
		// touching storage or GitHub.
		PlatformRepositoryIdentifier repositoryId = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath, ConnectorValidationException::new);
		GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> accessHelper =
				repositoryAccessHelper.get();
		try {
			// Installation ID, app description, app client and clone URL all come from the same
			// helper; any storage, service or configuration failure becomes
			// ConnectorValidationException.
			long installationId = accessHelper.getInstallationId();
			GitHubApplicationDescription applicationDescription = accessHelper.getApplicationDescription();
			GitHubAppClient client = accessHelper.getAppClient();
			String cloneUrl = accessHelper.getRepositoryCloneUrl();

			return prepareRepositoryInfoAndValidateUser(applicationDescription, client, repositoryId, installationId,
					cloneUrl);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private ExternalAccount prepareRepositoryInfoAndValidateUser(GitHubApplicationDescription applicationDescription,
																 GitHubAppClient client,
																 PlatformRepositoryIdentifier repositoryId,
																 Long installationId, String cloneUrl)
			throws ConnectorValidationException, ServiceCallException, StorageException {
		// Uses the same convention as the Git connection credentials: the fixed user
		// "x-access-token" with the installation token as the password, and the clone URL as the
		// account location.
		ExternalAccount credentials = new ExternalAccount(
				ACCOUNT_IDENTIFIER,
				cloneUrl,
				"x-access-token",
				client.getOrCreateInstallationToken(installationId)
		);

		// Both checks run with the installation token. If either throws, the method returns no
		// account.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription, credentials.password,
				repositoryId, getContext(), LOGGER);
		AppBasedGithubConnectorValidationUtils.checkServerVersion(applicationDescription, credentials.password,
				GitRepositoryManagementConnectorDescriptorBase::isOutdatedServerVersion,
				LOGGER);
		return credentials;
	}

	/**
	 * @return The base url for github containing repositories, which is used for setting up the basic connection.
	 */
	public GitHubRepositoryConnectorUrl getGitHubServerUrl() {
		return gitHubServerUrl;
	}

	/**
	 * Sets the url for accessing the GitHub instance.
	 */
	public void setGitHubServerUrl(GitHubRepositoryConnectorUrl gitHubServerUrl) {
		this.gitHubServerUrl = gitHubServerUrl;
	}

	@Override
	protected String getOverlapCriteria() throws ConnectorValidationException {
		// Appends a line such as "contextIdentifier: Melnevo (backend)" to the base criteria, so
		// descriptors differing only in context identifier yield different criteria.
		return super.getOverlapCriteria() +
				"\n" + "contextIdentifier" + ": " + computeContextIdentifier(contextIdentifier)
				;
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
										  ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);

		// The key matches the @StepParameter name of GitHubRepositoryConnector.repositoryUri.
		triggerBuilder.setTriggerParameter("repository-uri", getRepositoryUri().toString());
		triggerBuilder.setTriggerParameter(GitHubRepositoryConnectorDescriptor.GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());

		// The resource is keyed by ACCOUNT_IDENTIFIER, so every GitHub connector's triggers name
		// the same remote resource.
		triggerBuilder.configureScheduling(schedulingConfiguration -> {
			// Register API rate limiting as remote resource
			schedulingConfiguration.setRemoteResource(new RateLimitableResource(
					GitHubRepositoryConnectorDescriptor.ACCOUNT_IDENTIFIER));
		});
	}

	@Override
	protected void setPullRequestSynchronizerParameters(
			TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger) throws ProjectConfigurationException {
		trigger.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
		// The synchronizer receives the final identifier, for example "Melnevo (backend)", not
		// the raw option value.
		trigger.setTriggerParameter(CONTEXT_IDENTIFIER_PARAMETER, computeContextIdentifier(contextIdentifier));
		super.setPullRequestSynchronizerParameters(trigger);
		// The build completeness module adds its parameters after the base class has set its own.
		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return GitHubContentUpdater.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return GitHubChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return GitHubChangePersister.class;
	}

	@Override
	public Class<GitHubMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return GitHubMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return GitHubChangeSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitHubMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// The configured merge request polling interval is passed through the build completeness
		// module, which derives the effective interval.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}

	@Override
	protected boolean supportsTestRelatedVoting() {
		return true;
	}

	/** Computes the final context identifier based on a configured identifier. */
	public static String computeContextIdentifier(String contextIdentifier) {
		// Null and empty both yield the bare default "Melnevo"; a value such as "backend" yields
		// "Melnevo (backend)".
		if (StringUtils.isEmpty(contextIdentifier)) {
			return CONTEXT_IDENTIFIER_DEFAULT;
		}
		return "%s (%s)".formatted(CONTEXT_IDENTIFIER_DEFAULT, contextIdentifier);
	}

	/** Returns the module to access metrics from badges. */
	@TestOnly
	protected MetricBadgesConnectorModule getMetricBadgesModule() {
		return metricBadgesModule;
	}
}
