/*
 * Describes and validates a Bitbucket Server repository connector: its exposed options, the REST
 * client it builds from resolved credentials, the commit and pull request link templates it
 * renders, and the webhook it keeps registered on the server. validate checks the repository path,
 * requires server version 7.0 or later, requires a delivery channel whenever line comments or
 * agentic reviews are on, and checks code insights support. ensureHookIsConfigured lists the
 * repository's webhooks, then creates, keeps or rewrites the one that targets this server. The
 * remaining overrides return the Bitbucket Server classes for synchronizing, retrieving,
 * persisting and updating changes, and pass the channel flags to triggers. Each getClient call
 * builds a new client and resolves credentials again, so URI lookup and validation make their own
 * network calls.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Configuration options for setting up a Bitbucket Server connector in Melnevo.
 */
@ConnectorDescriptor
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix used by Bitbucket Server for the unique account name of users, e.g. to access their personal
	 * repositories.
	 */
	private static final String PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX = "~";

	/** Delay for merge request updates, configurable via system property. */
	public static final Duration MERGE_REQUEST_UPDATE_DELAY = Duration
			.ofSeconds(Long.getLong("com.melnevo.mergerequest.bitbucket.server.update-delay-seconds", 5));

	/**
	 * Name of option {@link #enablePullRequestReview}.
	 */
	public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";

	/**
	 * Off by default, so Melnevo is not added as a reviewer unless an admin opts in.
	 */
	public static final boolean ENABLE_REVIEW_DEFAULT = false;

	/**
	 * Name of option {@link #enableInlineCommentsAsPrComments}.
	 */
	public static final String INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS = "Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments";

	/**
	 * Off by default; with the defaults, line comments are delivered through the code insights
	 * channel instead.
	 */
	public static final boolean INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT = false;

	/**
	 * Name of option {@link #enableCodeInsightsReport}.
	 */
	public static final String INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT = "Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report";

	/**
	 * On by default, so the default combination of enabled detailed line comments and disabled
	 * pull request comments still passes validateInlineCommentsOption.
	 */
	public static final boolean INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT = true;

	/** Name of boolean option to add badges in a pull request comment instead of the pull request description. */
	public static final String ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME = "Add badges in a pull request comment";

	/**
	 * Off by default, so badges go into the pull request description unless this option is
	 * enabled.
	 */
	public static final boolean ADD_BADGES_AS_PULL_REQUEST_COMMENT_DEFAULT = false;

	/** The polling interval for repository builds. */
	private static final Duration BITBUCKET_SERVER_BUILD_POLLING_INTERVAL = Duration.ofMinutes(10);

	/**
	 * These Bitbucket web-hook events have to be enabled on the Bitbucket Server for the
	 * {@link BitbucketServerMergeRequestSynchronizer} to work.
	 */
	private static final String[] EXPECTED_WEB_HOOK_EVENTS = new String[] {
			"repo:refs_changed", // Git Push to any git reference in the repository.
			"pr:from_ref_updated", // Merge request get updated (a new commit gets pushed into branch)
			"pr:opened", // Merge request is Opened
			"pr:modified", // Merge request is modified
			"pr:merged", // Merge request is merged
			"pr:declined", // Merge request is declined
			"pr:deleted", // Merge request is deleted
			"pr:comment:added" // comment is added to the pull request
	};

	/**
	 * True to enable votes for findings on Bitbucket pull requests.
	 */
	@ConfigExposed(name = "Enable Voting for Findings", visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by updating the build status. Please note that if this option is enabled and there are findings added to the pull request, the build status will be updated to 'FAILED' and the pull request might not be merged depending on the set Bitbucket merge checks.")
	protected boolean findingsVotingEnabled = true;

	/**
	 * True to enable pull request review on Bitbucket pull requests.
	 */
	@ConfigExposed(name = ENABLE_REVIEW_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by posting a review, "
			+ "in addition to adding a build to the pull request."
			+ " By enabling this option, Melnevo will be added as a reviewer to the pull request."
			+ " Requires at least one voting option (voting for findings, test gaps or test coverage) to be enabled as well."
			+ " Because Melnevo must act as a real Bitbucket user to be added as a reviewer, the "
			+ "connector's credentials must authenticate as a user: either a username and password (basic authentication), "
			+ "or a personal HTTP access token (bearer authentication). Project or repository access tokens do not work, "
			+ "because they authenticate as a synthetic principal that has no associated user.")
	protected boolean enablePullRequestReview = ENABLE_REVIEW_DEFAULT;

	/**
	 * If enabled, Melnevo will provide inline comments for findings, test gaps or agentic reviews as
	 * actual comments on the pull request.
	 */
	@ConfigExposed(name = INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add inline comments for findings, test gaps or agentic reviews as actual comments on the pull request.")
	protected boolean enableInlineCommentsAsPrComments = INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT;

	/**
	 * If enabled, Melnevo will provide inline comments for findings and test gaps as a code insights report.
	 */
	@ConfigExposed(name = INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will use the Bitbucket Code Insights reports to add comments for findings and agentic review results. Agentic reviews are delivered through exactly one channel: with this option enabled, they are posted only as the Code Insights report, even when pull request comments are enabled as well.")
	protected boolean enableCodeInsightsReport = INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT;

	/**
	 * True to enable inline comments for findings on Bitbucket pull requests.
	 */
	@ConfigExposed(name = "Enable Detailed Line Comments for Findings", visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.", dependentOptions = {
			INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
			"Aggregate Findings in Single Comment" })
	protected boolean findingsDetailedLineCommentsEnabled = true;

	/**
	 * True to add a detailed comment for each method or function that is untested. Other constraints may have to be met
	 * before comments are added, such as pending build results or uploads.
	 */
	@ConfigExposed(name = "Add Detailed Line Comments for Test Gaps", visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add a detailed comment for each method or function that is untested. Other constraints may have to be met before comments are added, such as pending build results or uploads.", dependentOptions = {
			INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
			"Aggregate Findings in Single Comment" })
	protected boolean testGapLineCommentsEnabled = false;

	/**
	 * If enabled, Melnevo will add badges in a pull request comment instead of adding them in the pull request
	 * description.
	 */
	@ConfigExposed(name = ADD_BADGES_AS_PULL_REQUEST_COMMENT_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will add all enabled badges (e.g. Findings Badge, Test Gap Badge, etc.) in a pull request comment instead of adding the badges in the pull request description.")
	protected boolean addBadgesAsPullRequestComment = ADD_BADGES_AS_PULL_REQUEST_COMMENT_DEFAULT;

	/**
	 * Built with the 10-minute build polling interval; setPullRequestSynchronizerParameters and
	 * getPullRequestSynchronizerPollingInterval both delegate to this module.
	 */
	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule = new BuildCompletenessConnectorModule(
			BITBUCKET_SERVER_BUILD_POLLING_INTERVAL);

	/**
	 * Exposed as a connector module; in this class it is read directly only by the test accessor
	 * getMetricBadgesModule.
	 */
	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

	/**
	 * Legacy end-point. Existing Bitbucket Server webhooks pointing here are migrated to
	 * {@link #BITBUCKET_HOOK_END_POINT}.
	 */
	private static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/** End-point where the Bitbucket-Server Repository Connector receives its push-web-hooks. */
	public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

	/**
	 * Resolves the external account used by getClient; it is created without validation and keeps
	 * a trailing slash rather than stripping it.
	 */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule =
			CredentialsConnectorModule.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER, LOGGER);
		// Registers the ConfigExposed fields and modules of this class before the option lookup
		// below runs.
		autoExpose();

		// Makes both delivery channel options dependents of the agentic review option, matching
		// validateAiReviewFindingsChannelOption, which rejects agentic reviews when neither
		// channel is enabled.
		getOptionByName("Enable Agentic Reviews for merge requests").addDependentOptions(
				INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT);
	}

	@VisibleForTesting
	BitbucketServerRepositoryConnectorDescriptor(String repositoryPath) {
		this();
		// Assigned after this(), so the given path keeps its case until initInternal lowercases
		// it.
		this.repositoryPath = repositoryPath;
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// Looks up the account through the context's external account provider each time it is
		// called; getClient relies on this for username and password.
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Adds a per-project index for Bitbucket Server webhook payloads on top of the indices the
		// base class creates.
		indexCreator.createProjectIndex(BitbucketServerWebhookPayloadIndex.class);
	}

	@Override
	protected void initInternal() {
		super.initInternal();
		// Lowercases the path once at init, so every later identifier is built from the lowercase
		// form; getRepositoryUriSubPath uppercases the project key again where Bitbucket expects
		// it.
		repositoryPath = repositoryPath.toLowerCase();
	}

	/**
	 * @return a {@link BitbucketServerClient} to access the Bitbucket-Server API
	 */
	public BitbucketServerClient getClient() throws ConnectorValidationException {
		// Resolves credentials on every call, so a changed account takes effect the next time a
		// client is created.
		ExternalAccount credentials = resolveExternalAccount();
		// Uses the base class URI, not this class's getRepositoryUri override: that override calls
		// getClient, so calling it here would recurse without end.
		return new BitbucketServerClient(super.getRepositoryUri().toString(), credentials.username,
				credentials.password, LOGGER);
	}

	/**
	 * @return A Bitbucket-Server specific sub-path ending without additional slashes that provides the API-access to a
	 * repository. The sub-path consists of: PROJECT / " repos " / Repository
	 */
	private String getRepositoryUriSubPath() {
		// The path is parsed again on each call instead of being cached, so it always reflects the
		// current repositoryPath.
		BitbucketServerRepositoryIdentifier repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryPath(repositoryPath);
		// For an identifier with owner proj and repo myrepo this yields PROJ/repos/myrepo; only
		// the project key is uppercased, and the repository slug keeps its lowercase form.
		return repositoryIdentifier.getOwner().toUpperCase() + "/repos/" + repositoryIdentifier.getRepo();
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Joins the base URI with projects, the sub-path and the commit segment, e.g.
		// base/projects/PROJ/repos/myrepo/commits/{commitId}; the placeholder stays for later
		// substitution.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "projects",
				getRepositoryUriSubPath(), "commits/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		PlatformRepositoryIdentifier repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryPath(repositoryPath);
		String commitInPullRequestSuffix = "pull-requests/{mergeRequestId}/commits/{commitId}";

		// A personal repository has an owner starting with ~ and lives under
		// users/<name>/repos/<repo> instead of projects/<KEY>/repos/<repo>. For example, owner
		// ~user1 and repo r give
		// base/users/user1/repos/r/pull-requests/{mergeRequestId}/commits/{commitId}.
		if (isPersonalRepository(repositoryIdentifier)) {
			return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "users",
					extractUsernameFromPersonalRepository(repositoryIdentifier), "repos",
					repositoryIdentifier.getRepo(), commitInPullRequestSuffix);
		}
		// Project repositories reuse getRepositoryUriSubPath, so here the project key is
		// uppercased, while the personal branch above keeps the owner's case.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "projects",
				getRepositoryUriSubPath(), commitInPullRequestSuffix);
	}

	private static boolean isPersonalRepository(PlatformRepositoryIdentifier repositoryIdentifier) {
		// Checks only the first character of the owner against the ~ prefix; any other owner
		// counts as a project key.
		return repositoryIdentifier.getOwner().startsWith(PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX);
	}

	private static String extractUsernameFromPersonalRepository(PlatformRepositoryIdentifier repositoryIdentifier) {
		// Removes the leading ~, so owner ~user1 becomes user1 for the users/ path segment.
		return StringUtils.stripPrefix(repositoryIdentifier.getOwner(), PERSONAL_REPOSITORY_PROJECT_KEY_PREFIX);
	}

	/**
	 * Unlike the base class, this asks the server for the repository and returns its HTTP clone
	 * URL, so each call needs a working client and network access.
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			return parseUri(BitbucketServerUtils.getHttpCloneUrlFromResponse(
					getClient().getBitbucketRepository(
							PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath))));
		} catch (ServiceCallException e) {
			// Wraps REST failures so callers see a single checked validation error type.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Checks if the server version meets the minimum version requirement.
	 */
	private void checkServerVersion() throws ConnectorValidationException {
		try {
			// Fetched from the server each time validate runs; the result is not stored.
			String currentVersion = getClient().getServerVersion();

			Version minimumVersion = new Version(7, 0);

			// A version below 7.0 fails validation with a message naming both versions; a newer
			// server passes.
			if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
				throw new ConnectorValidationException(
						"Minimum required Bitbucket Server version is " + minimumVersion
								+ ". Please update your server from version " + currentVersion
								+ " to be able to use this connector.");
			}
		} catch (ServiceCallException e) {
			// A failed version request also fails validation, so an unreachable server cannot pass
			// this check.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// The legacy and current URLs share the same base URL and differ only in the endpoint
		// suffix; both are needed so that a hook on the old endpoint is found and moved.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		BitbucketServerRepositoryIdentifier repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryPath(repositoryPath);

		BitbucketServerClient client = getClient();
		// All hooks of the repository are fetched, including hooks that other tools configured;
		// findOurWebhook picks only ours by URL.
		List<BitbucketServerWebHook> webHooks = client.getRepositoryWebHooks(repositoryIdentifier);
		Optional<BitbucketServerWebHook> existingHook = findOurWebhook(webHooks, expectedUrl, legacyUrl);

		// No active hook at either URL: a new one is created at the current endpoint with all
		// eight required events. An inactive hook at our URL is ignored here, so a second hook
		// gets created beside it.
		if (existingHook.isEmpty()) {
			client.createRepositoryWebHook(repositoryIdentifier, expectedUrl, EXPECTED_WEB_HOOK_EVENTS);
			return;
		}

		// The hook already targets the current URL and covers every required event, so no request
		// is sent.
		if (isConfiguredAsExpected(existingHook.get(), expectedUrl)) {
			return;
		}

		// Reached for a legacy-URL hook or a current-URL hook missing events; the update moves it
		// to the current URL and resets its event list to the required set.
		client.updateRepositoryWebHook(repositoryIdentifier, existingHook.get()
				.id(), expectedUrl, EXPECTED_WEB_HOOK_EVENTS);
	}

	/**
	 * Finds the webhook that Melnevo configured, preferring one under the current
	 * {@link #BITBUCKET_HOOK_END_POINT} over a legacy one still carried over from an older
	 * Melnevo version. Webhooks that Melnevo did not configure are left untouched.
	 */
	@VisibleForTesting
	static Optional<BitbucketServerWebHook> findOurWebhook(List<BitbucketServerWebHook> webHooks, String expectedUrl,
			String legacyUrl) {
		// The current URL is searched first across the whole list, so it wins even when a legacy
		// hook appears earlier in the list.
		Optional<BitbucketServerWebHook> hookAtExpectedUrl = findActiveWebhook(webHooks, expectedUrl);
		if (hookAtExpectedUrl.isPresent()) {
			return hookAtExpectedUrl;
		}
		// Returns empty when neither URL matches an active hook, which makes the caller create a
		// new hook.
		return findActiveWebhook(webHooks, legacyUrl);
	}

	private static Optional<BitbucketServerWebHook> findActiveWebhook(List<BitbucketServerWebHook> webHooks, String url) {
		// Only active hooks with an exactly equal URL match, and the first match in list order is
		// returned.
		return webHooks.stream()
				.filter(hook -> hook.active() && url.equals(hook.url()))
				.findFirst();
	}

	/**
	 * True if the given webhook already points at the expected URL and listens to all required events.
	 */
	@VisibleForTesting
	static boolean isConfiguredAsExpected(BitbucketServerWebHook hook, String expectedUrl) {
		// Extra events on the hook are allowed because only containsAll is checked; for example, a
		// hook with all eight required events plus one more still counts as configured, while one
		// lacking pr:deleted does not.
		return expectedUrl.equals(hook.url()) && CollectionUtils.asHashSet(hook.events())
				.containsAll(Arrays.asList(EXPECTED_WEB_HOOK_EVENTS));
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		// This and the following overrides return the Bitbucket Server classes that the base
		// descriptor uses to build its triggers and change pipeline.
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}

	@Override
	public Class<BitbucketServerMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
		return BitbucketServerMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return BitbucketServerChangeSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return BitbucketServerChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return BitbucketServerChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return BitbucketServerContentUpdater.class;
	}

	@Override
	protected boolean enableIgnoreWebhooksFromUserOption() {
		// Returning true offers the option to ignore webhooks triggered by chosen users.
		return true;
	}

	public boolean isInlineCommentsAsPrCommentsEnabled() {
		return enableInlineCommentsAsPrComments;
	}

	public boolean isCodeInsightsReportEnabled() {
		return enableCodeInsightsReport;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, then the path split rejects malformed repository paths before any
		// server call is made.
		super.validate();
		GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryPath(repositoryPath, ConnectorValidationException::new);
		// The 7.0 minimum is checked before the option checks, so an outdated or unreachable
		// server fails here first.
		checkServerVersion();
		validateInlineCommentsOption();
		validateAiReviewFindingsChannelOption();
		// Runs last and makes its own version request when code insights reports are enabled.
		validateCodeInsightSupport();
	}

	private void validateInlineCommentsOption() throws ConnectorValidationException {
		// Detailed finding comments count only when the findings integration itself is on; with
		// integration off, the channel flags are not checked here.
		boolean lineCommentsEnabled = findingsIntegrationEnabled && findingsDetailedLineCommentsEnabled;
		// For example, integration on, detailed comments on, pull request comments off and code
		// insights off throws; turning on either channel passes.
		if (lineCommentsEnabled && (!enableInlineCommentsAsPrComments && !enableCodeInsightsReport)) {
			throw new ConnectorValidationException(
					"Option 'Enable Detailed Line Comments for Findings' is enabled but neither '"
							+ INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS
							+ "' nor '"
							+ INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT
							+ "' is enabled. Please choose at least one.");
		}
	}

	@VisibleForTesting
	void validateAiReviewFindingsChannelOption() throws ConnectorValidationException {
		// The same rule applies to agentic reviews: at least one of the two channels must be
		// enabled.
		if (aiReviewFromCommentsEnabled && (!enableInlineCommentsAsPrComments && !enableCodeInsightsReport)) {
			throw new ConnectorValidationException(
					"Option 'Enable Agentic Reviews for merge requests' is enabled but neither '"
							+ INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS
							+ "' nor '"
							+ INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT
							+ "' is enabled. Please choose at least one.");
		}
	}

	private void validateCodeInsightSupport() throws ConnectorValidationException {
		// With code insights reports disabled, no server request is made and there is nothing to
		// check.
		if (!enableCodeInsightsReport) {
			return;
		}

		try {
			// Versions below 5.15 do not support the code insights features used to annotate comments on the pull
			// request.
			Version minimumVersionForCodeInsightsReports = new Version(5, 15);

			BitbucketServerClient client = getClient();
			String bitbucketServerVersion = client.getServerVersion();

			// A server below 5.15 is rejected with a hint to disable the code insights option.
			if (isOutdatedServerVersion(minimumVersionForCodeInsightsReports, bitbucketServerVersion)) {
				throw new ConnectorValidationException(
						"The configured Bitbucket Server installation with version '" + bitbucketServerVersion
								+ "' is not compatible with code insights reports."
								+ " Please disable the option '" + INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT + "'.");
			}
		} catch (ServiceCallException sce) {
			// The message suggests switching to pull request comments, which do not depend on the
			// code insights version check.
			throw new ConnectorValidationException(
					"Could not fetch Bitbucket Server version to validate use of of code insights reports."
							+ " If this issue persists, consider disabling the option '"
							+ INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT + "' in favor of '"
							+ INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS + "'.", sce);
		}
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// Both channel flags are passed to the trigger under their option names as parameter keys,
		// so changing an option name also changes the key that triggers read.
		triggerBuilder.setTriggerParameter(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS, enableInlineCommentsAsPrComments);
		triggerBuilder.setTriggerParameter(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT, enableCodeInsightsReport);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger)
			throws ProjectConfigurationException {
		super.setPullRequestSynchronizerParameters(trigger);
		// Applies the build completeness settings after the base parameters, so the pull request
		// synchronizer trigger gets both.
		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// The configured merge request polling interval is passed to the build completeness
		// module, which returns the interval actually used.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}

	@Override
	protected boolean supportsTestRelatedVoting() {
		// Returning true enables voting on test-related results, such as test gaps and coverage,
		// in addition to findings.
		return true;
	}

	@TestOnly
	protected MetricBadgesConnectorModule getMetricBadgesModule() {
		// Lets tests reach the badge module, which is otherwise only exposed through the connector
		// module mechanism.
		return metricBadgesModule;
	}
}
