package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for the scheduling helper that bridges the event-handler layer with the scheduler layer. Event
 * handlers schedule merge request update triggers through this interface.
 */
public interface IMergeRequestUpdateTriggerSchedulingHelper {

	/**
	 * Schedules merge request update triggers for the given pull request.
	 */
	void scheduleMergeRequestUpdateTriggersForPullRequest(String gitUrl, String repositoryName, long pullRequestNumber)
			throws StorageException;

	/**
	 * Schedules merge request update triggers for all currently active merge requests associated with the given commit.
	 */
	void scheduleMergeRequestUpdateTriggersForCommit(String gitUrl, String gitHubRepoName, String commitRevision)
			throws StorageException;

	/**
	 * Adds the pull request associated with the webhook event to the payload pull request index, so it can be
	 * retrieved for the sync of PRs from the payload.
	 */
	void addPullRequestToWebhookPayloadIndex(String gitUrl, String repositoryName, long pullRequestNumber,
											 GitHubPullRequest pullRequest) throws StorageException;

	/**
	 * Adds the check run to the webhook payload index's check run entry.
	 */
	void addCheckRunToWebhookPayloadIndex(String gitUrl, String repositoryName, String commitSha, CheckRun checkRun)
			throws StorageException;

	/**
	 * Adds the commit status to the webhook payload index's commit status entry.
	 */
	void addCommitStatusToWebhookPayLoadIndex(String gitUrl, String repositoryName, String commitSha,
											  GitHubCommitStatus commitStatus) throws StorageException;

	/**
	 * Updates the cross-repository source branch index for the given pull request.
	 */
	void handleCrossRepositorySourceBranchIndexUpdate(String gitUrl, String repoName, GitHubPullRequest pullRequest)
			throws StorageException;

	/**
	 * Schedules a change synchronizer job for the repository with the given clone URL.
	 */
	void scheduleChangeSynchronizerForRepository(String gitUrl, SchedulingReason schedulingReason)
			throws StorageException;
}
