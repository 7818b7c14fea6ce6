/*
 * Serves the same merge request queries as the API strategy purely from the webhook payload index,
 * without calling GitHub. A missing pull request yields null, and missing check runs or commit
 * statuses yield an empty set; storage failures propagate as StorageException.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Provides data from an index that we fill with the payloads we receive from GitHub's webhooks.
 */
public class GitHubWebhookPayloadFetchStrategy implements IGitHubMergeRequestDataFetchStrategy {

	private final GitHubDataFetchConfiguration dataFetchConfiguration;

	public GitHubWebhookPayloadFetchStrategy(GitHubDataFetchConfiguration dataFetchConfiguration) {
		this.dataFetchConfiguration = dataFetchConfiguration;
	}

	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(
			PlatformRepositoryIdentifier repositoryIdentifier, long id
	) throws StorageException {
		// Builds the identifier from the repository name and the requested id, which the index
		// turns into the same key the API strategy writes using the pull request number.
		return dataFetchConfiguration.webhookPayloadIndex()
				.getPullRequest(new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), id));
	}

	@Override
	public Set<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
			String mergeRequestSourceHead) throws StorageException {
		// Check run and commit status lookups use only the head SHA, so the repository identifier
		// is not consulted; the index returns a fresh copy of the stored set.
		return dataFetchConfiguration.webhookPayloadIndex().getCheckRuns(mergeRequestSourceHead);
	}

	@Override
	public Set<GitHubCommitStatus> getCommitStatuses(
			PlatformRepositoryIdentifier repositoryIdentifier, String mergeRequestSourceHead
	) throws StorageException {
		return dataFetchConfiguration.webhookPayloadIndex().getCommitStatuses(mergeRequestSourceHead);
	}

	@Override
	public List<GitHubPullRequest> getAllOpenPlatformMergeRequests(
			PlatformRepositoryIdentifier repositoryIdentifier
	) throws ServiceCallException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
