/*
 * Chooses the fetch strategy from the configuration, sharing one API strategy instance across
 * every object it builds.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.index.repository.git.common.webhook.CompositeMergeRequestFetchStrategy;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

/**
 * Returns the appropriate {@link IGitHubMergeRequestDataFetchStrategy} for fetching GitHub merge request data
 * based on the given configuration.
 */
public class GitHubMergeRequestDataFetchStrategyFactory {

	public static IGitHubMergeRequestDataFetchStrategy create(GitHubDataFetchConfiguration dataFetchConfiguration) {
		GitHubApiFetchStrategy apiStrategy = new GitHubApiFetchStrategy(dataFetchConfiguration);

		// Only when reading from the payload index is enabled is the payload-index strategy wired
		// in, placed first with the API strategy second.
		if (dataFetchConfiguration.shouldReadFromPayloadIndex()) {
			CompositeMergeRequestFetchStrategy<GitHubPullRequest> prFallback = new CompositeMergeRequestFetchStrategy<>(
					new GitHubWebhookPayloadFetchStrategy(dataFetchConfiguration),
					apiStrategy
			);

			return new GitHubCompositeFetchStrategy(prFallback, apiStrategy);
		}

		// Otherwise every lookup goes straight to the API.
		return apiStrategy;
	}
}
