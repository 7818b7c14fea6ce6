/*
 * Routes each lookup to one of two delegates: pull request lookups, single and all-open, go to the
 * cache-aware fetcher, while check runs and commit statuses go to the API-backed fetcher. Every
 * method is a single pass-through call, and the class keeps no state beyond the two delegates
 * fixed at construction.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestDataFetchStrategy;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Combines a cache-aware {@link IMergeRequestDataFetchStrategy} for pull requests with an API-backed
 * {@link IGitHubMergeRequestDataFetchStrategy} for check runs and commit statuses.
 */
class GitHubCompositeFetchStrategy implements IGitHubMergeRequestDataFetchStrategy {

	/**
	 * Serves both pull request methods; the factory builds it from the payload-index strategy and
	 * the API strategy.
	 */
	private final IMergeRequestDataFetchStrategy<GitHubPullRequest> cacheAwarePullRequestFetcher;
	/**
	 * Serves check runs and commit statuses; the factory passes the same API strategy instance
	 * that also sits inside the pull request fetcher.
	 */
	private final IGitHubMergeRequestDataFetchStrategy apiBackedGitHubFetcher;

	GitHubCompositeFetchStrategy(
			IMergeRequestDataFetchStrategy<GitHubPullRequest> cacheAwarePullRequestFetcher,
			IGitHubMergeRequestDataFetchStrategy apiBackedGitHubFetcher) {
		this.cacheAwarePullRequestFetcher = cacheAwarePullRequestFetcher;
		this.apiBackedGitHubFetcher = apiBackedGitHubFetcher;
	}

	/**
	 * Declared nullable, unlike the API strategy's non-null result, so callers going through this
	 * class must handle a missing pull request.
	 */
	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(
			PlatformRepositoryIdentifier repositoryIdentifier, long id) throws ServiceCallException, StorageException {
		return cacheAwarePullRequestFetcher.getPlatformMergeRequest(repositoryIdentifier, id);
	}

	@Override
	public List<GitHubPullRequest> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		return cacheAwarePullRequestFetcher.getAllOpenPlatformMergeRequests(repositoryIdentifier);
	}

	/**
	 * Results come back as whatever collection the delegate returns, which is a List when the
	 * delegate is the API strategy.
	 */
	@Override
	public Collection<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
											 String mergeRequestSourceHead) throws ServiceCallException, StorageException {
		return apiBackedGitHubFetcher.getCheckRuns(repositoryIdentifier, mergeRequestSourceHead);
	}

	@Override
	public Collection<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
															String mergeRequestSourceHead) throws ServiceCallException, StorageException {
		return apiBackedGitHubFetcher.getCommitStatuses(repositoryIdentifier, mergeRequestSourceHead);
	}
}
