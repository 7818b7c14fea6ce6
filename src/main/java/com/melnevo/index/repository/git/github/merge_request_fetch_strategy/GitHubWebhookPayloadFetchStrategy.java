package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * {@link IGitHubMergeRequestFetcher} implementation backed by the webhook payload index.
 * <p>
 * Use this strategy when you know all data is available in the payload index — no API calls are made.
 * It can be used as part of a composite fallback chain or independently when the webhook payload index
 * is fully populated.
 */
public class GitHubWebhookPayloadFetchStrategy implements IGitHubMergeRequestFetcher {

	private final GitHubDataFetchConfiguration dataFetchConfiguration;

	public GitHubWebhookPayloadFetchStrategy(GitHubDataFetchConfiguration dataFetchConfiguration) {
		this.dataFetchConfiguration = dataFetchConfiguration;
	}

	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
			long id) throws StorageException {
		// The lookup uses the repository path and the full long id, so no int narrowing happens
		// here; null means the index has no entry.
		return dataFetchConfiguration.webhookPayloadIndex().getPullRequest(
				new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), id));
	}

	@Override
	public Set<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
									  String mergeRequestSourceHead) throws StorageException {
		// Lookups are keyed by commit SHA only, so the repository identifier is not used.
		return dataFetchConfiguration.webhookPayloadIndex().getCheckRuns(mergeRequestSourceHead);
	}

	@Override
	public Set<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
													 String mergeRequestSourceHead) throws StorageException {
		// Returns only what webhook payloads or earlier API writes have put into the index; no API
		// call is made.
		return dataFetchConfiguration.webhookPayloadIndex().getCommitStatuses(mergeRequestSourceHead);
	}
}
