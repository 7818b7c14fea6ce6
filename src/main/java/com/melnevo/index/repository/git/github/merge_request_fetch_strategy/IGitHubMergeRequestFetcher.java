package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestFetcher;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Collection;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy pattern interface for fetching merge request data from GitHub. Implementations may read from a local cache,
 * query the GitHub API directly, or combine multiple sources.
 */
public interface IGitHubMergeRequestFetcher extends IMergeRequestFetcher<GitHubPullRequest> {

	/**
	 * Returns the check runs for the given commit.
	 */
	Collection<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
									  String mergeRequestSourceHead) throws ServiceCallException, StorageException;

	/**
	 * Returns the commit statuses for the given commit.
	 */
	Collection<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
													 String mergeRequestSourceHead) throws ServiceCallException, StorageException;
}
