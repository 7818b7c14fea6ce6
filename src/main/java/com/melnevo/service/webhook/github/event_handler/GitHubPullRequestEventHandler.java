/*
 * Handles a GitHub pull request webhook payload. It deserializes the payload, refreshes fork
 * tracking for cross-repository pull requests, records the pull request in the webhook payload
 * index and, for the five relevant actions, schedules merge request update triggers. Only "opened"
 * and "synchronize" go on to post an in-progress check run. The check run cleanup option is
 * enabled after that attempt, whether posting succeeded or not. Indexing and scheduling go through
 * the injected helper, while the check run reporter is built on first use and then kept for the
 * handler's lifetime.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubCheckRunCleanupOption;
import com.melnevo.index.repository.git.github.GitHubCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.GitHubPendingCheckRunReporter;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;
import com.melnevo.service.webhook.github.data.PullRequestEventPayload;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Processes GitHub "pull_request" events. */
/* package */ class GitHubPullRequestEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final static String EDITED_PULL_REQUEST_ACTION = "edited";
	private final static String SYNCHRONIZE_PULL_REQUEST_ACTION = "synchronize";
	private final static String CLOSED_PULL_REQUEST_ACTION = "closed";
	private final static String OPENED_PULL_REQUEST_ACTION = "opened";
	private final static String REOPENED_PULL_REQUEST_ACTION = "reopened";

	/**
	 * Actions that trigger the cross-repository index update and the change synchronizer run;
	 * "edited" and "closed" are absent, so those events skip the fork sync.
	 */
	private final static Set<String> CROSS_REPO_INDEX_UPDATE_ACTIONS = CollectionUtils.asHashSet(
			SYNCHRONIZE_PULL_REQUEST_ACTION,
			OPENED_PULL_REQUEST_ACTION,
			REOPENED_PULL_REQUEST_ACTION
	);

	/**
	 * Actions that lead to update triggers being scheduled; any other action string is still
	 * indexed in handle but stops before scheduling.
	 */
	private final static Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils.asHashSet(
			SYNCHRONIZE_PULL_REQUEST_ACTION,
			EDITED_PULL_REQUEST_ACTION,
			OPENED_PULL_REQUEST_ACTION,
			REOPENED_PULL_REQUEST_ACTION,
			CLOSED_PULL_REQUEST_ACTION
	);

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;

	/**
	 * Null in production until getPendingCheckRunReporter builds it; the test constructor sets it
	 * up front so no real reporter is created.
	 */
	private @Nullable GitHubPendingCheckRunReporter pendingCheckRunReporter;

	/** All-args constructor for {@link #pendingCheckRunReporter} injection during tests. */
	@TestOnly
	/* package */ GitHubPullRequestEventHandler(IndexLayer indexLayer,
											    IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper,
                                                @NonNull GitHubPendingCheckRunReporter pendingCheckRunReporter) {
		// Delegates first so the base class and scheduling helper are set up exactly as in
		// production before the reporter is injected.
		this(indexLayer, schedulingHelper);
		this.pendingCheckRunReporter = pendingCheckRunReporter;
	}

	/* package */ GitHubPullRequestEventHandler(IndexLayer indexLayer,
										 IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		PullRequestEventPayload pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				PullRequestEventPayload.class);

		String action = pullRequestPayload.action();
		String cloneUrl = pullRequestPayload.repository().cloneUrl();
		// Runs before the payload is indexed, and returns early for same-repository pull requests
		// or actions outside CROSS_REPO_INDEX_UPDATE_ACTIONS.
		handleCrossRepositoryMergeRequest(pullRequestPayload, action, cloneUrl);

		String repositoryName = pullRequestPayload.repository().fullName();
		long pullRequestNumber = pullRequestPayload.number();
		// Full name plus number, e.g. "owner/repo" and 42 give "owner/repo/42"; used only in log
		// messages.
		String pullRequestWithRepo = repositoryName + "/" + pullRequestNumber;

		// Runs for every action, including irrelevant ones, because it comes before the relevance
		// check.
		schedulingHelper.addPullRequestToWebhookPayloadIndex(cloneUrl, repositoryName, pullRequestNumber,
				pullRequestPayload.pullRequest());

		if (!RELEVANT_PULL_REQUEST_ACTIONS.contains(action)) {
			LOGGER.debug(
					"Not scheduling merge request update triggers for pull request '{}' because action '{}' is not relevant.",
					pullRequestWithRepo, action);
			return;
		}

		schedulingHelper.scheduleMergeRequestUpdateTriggersForPullRequest(cloneUrl, repositoryName, pullRequestNumber);

		// Of the relevant actions, "edited", "reopened" and "closed" end here after scheduling;
		// only "opened" and "synchronize" reach the check run.
		if (!action.equals(OPENED_PULL_REQUEST_ACTION) && !action.equals(SYNCHRONIZE_PULL_REQUEST_ACTION)) {
			logMessageRegardingInProgressCheckRun(
					"Not sending in-progress check run for pull request '{}' because action '{}' indicates "
							+ "that the pull request might not need new annotations.",
					pullRequestWithRepo, action
			);
			return;
		}

		logMessageRegardingInProgressCheckRun("Sending in-progress check run for pull request '{}' and action '{}'.",
				pullRequestWithRepo, action);

		// The payload's "before" revision is passed as the nullable previous head revision.
		postCheckRunInProgress(
				pullRequestPayload.number(),
				pullRequestPayload.pullRequest().head().sha(),
				pullRequestPayload.before(),
				getSourceBranchName(pullRequestPayload.pullRequest()),
				PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName)
		);
	}

	/**
	 * For cross-repository pull requests the branch name comes from the cross-repository handler's
	 * local branch name instead of the head branch name in the payload.
	 */
	private static String getSourceBranchName(GitHubPullRequest pullRequest) {
		if (GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequest)) {
			return new GitHubCrossRepositoryMergeRequestHandler().getSourceBranch(pullRequest).localBranchName();
		}
		return pullRequest.head().branchName();
	}

	private static void logMessageRegardingInProgressCheckRun(String messageTemplate, String pullRequestWithRepo,
															  String action) {
		// Only the debug line is gated by the toggle; this method does not decide whether the
		// check run is posted.
		if (EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			LOGGER.debug(messageTemplate, pullRequestWithRepo, action);
		}
	}

	/**
	 * Posts an "in-progress" check run on the given pull request and afterwards enables the GitHub check run
	 * cleanup option.
	 */
	private void postCheckRunInProgress(long pullRequestNumber, String headRevision,
										@Nullable String previousHeadRevision, String sourceBranchName,
										PlatformRepositoryIdentifier repositoryIdentifier) {
		// No exception leaves this method: a missing connector is logged at debug level and any
		// other failure at error level, so handle still returns normally.
		try {
			getPendingCheckRunReporter(repositoryIdentifier).reportAnalysisInProgress(headRevision,
					new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), pullRequestNumber),
					sourceBranchName, previousHeadRevision);
		} catch (AnalysisInProgressReporter.ConnectorNotAvailableException exception) {
			LOGGER.atDebug().withThrowable(exception).log(
					"Skipping \"In Progress\" check run for merge request {} in repository {}, because no matching connector is configured.",
					pullRequestNumber, repositoryIdentifier.asRepositoryPath());
		} catch (Exception exception) {
			LOGGER.atError().withThrowable(exception).log(
					"Failed to post \"In Progress\" check run for merge request {} in repository {}.",
					pullRequestNumber, repositoryIdentifier.asRepositoryPath());
		} finally {
			// Runs after every attempt, including skipped and failed ones; a failure here is only
			// logged as a warning.
			try {
				GitHubCheckRunCleanupOption.enable(indexLayer);
			} catch (Exception exception) {
				// Only log a warning instead of failing.
				LOGGER.atWarn().withThrowable(exception).log("Failed to enable GitHub check run cleanup option.");
			}
		}
	}

	private GitHubPendingCheckRunReporter getPendingCheckRunReporter(PlatformRepositoryIdentifier repositoryIdentifier)
			throws StorageException, ProjectConfigurationException {
		// Built with the repository identifier of the first call and reused for every later call
		// on this instance.
		if (pendingCheckRunReporter == null) {
			pendingCheckRunReporter = new GitHubPendingCheckRunReporter(indexLayer, repositoryIdentifier);
		}
		return pendingCheckRunReporter;
	}

	/**
	 * Cross-repository PRs (fork→upstream): sync the fork's source branch SHA immediately and schedule the
	 * ChangeSynchronizerJob to fetch it. Only actions whose source SHA the target branch may not have observed
	 * yet trigger this. Other actions (e.g. "closed") don't need fetches.
	 */
	private void handleCrossRepositoryMergeRequest(PullRequestEventPayload pullRequestPayload, String action,
												   String cloneUrl) throws StorageException {
		// Same-repository pull requests need no fork tracking.
		if (!GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequestPayload.pullRequest())) {
			return;
		}
		if (!CROSS_REPO_INDEX_UPDATE_ACTIONS.contains(action)) {
			return;
		}

		// Storage failures are caught inside, so the change synchronizer is still scheduled
		// afterwards.
		updateCrossRepoSourceBranchIndex(pullRequestPayload);

		// Scheduled against the clone URL of the payload's repository, with the pull request event
		// name as the reason.
		schedulingHelper.scheduleChangeSynchronizerForRepository(cloneUrl,
				SchedulingReason.forWebhook(GitHubWebhookEventHandlerFactory.GITHUB_PULL_REQUEST_EVENT, true));
	}

	/**
	 * Updates the cross-repository source branch index to track the fork head SHA.
	 * This is non-critical: failures here are logged but don't prevent scheduling the
	 * ChangeSynchronizerJob, because the MergeRequestUpdateTrigger will update the
	 * source branch index anyway.
	 */
	private void updateCrossRepoSourceBranchIndex(PullRequestEventPayload payload) {
		try {
			schedulingHelper.handleCrossRepositorySourceBranchIndexUpdate(
					payload.repository().cloneUrl(),
					payload.repository().fullName(),
					payload.pullRequest()
			);
		} catch (StorageException exception) {
			// Only StorageException is caught here; any other exception propagates out of handle
			// before the change synchronizer is scheduled.
			LOGGER.atError().withThrowable(exception).log(
					"Failed to update cross-repository source branch index for PR {} in {}. "
							+ "The MergeRequestUpdateTrigger will update it later.",
					payload.number(), payload.repository().fullName());
		}
	}
}
