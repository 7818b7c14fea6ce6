/*
 * Joins the GitHub check run and commit status lookups with the generic pull request strategy
 * contract under one type.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.index.repository.git.common.webhook.IMergeRequestDataFetchStrategy;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

public interface IGitHubMergeRequestDataFetchStrategy
		extends IGitHubMergeRequestFetcher, IMergeRequestDataFetchStrategy<GitHubPullRequest> {
}
