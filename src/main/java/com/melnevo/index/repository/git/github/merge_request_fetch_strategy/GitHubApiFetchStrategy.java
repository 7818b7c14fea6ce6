package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;

/**
 * Implements a strategy for fetching data related to GitHub pull requests by actively querying the GitHub API,
 * rather than by reading from locally cached webhook payloads.
 */
public class GitHubApiFetchStrategy implements IGitHubMergeRequestDataFetchStrategy {
	private final GitHubDataFetchConfiguration dataFetchConfiguration;
	private static final Logger LOGGER = LogManager.getLogger();

	public GitHubApiFetchStrategy(GitHubDataFetchConfiguration dataFetchConfiguration) {
		this.dataFetchConfiguration = dataFetchConfiguration;
	}

	/**
	 * Fetches the pull request with the given id from the GitHub API. The fetched pull request is also written into
	 * the webhook payload index if configured.
	 */
	@Override
	public @NonNull GitHubPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
															  long id) throws ServiceCallException {
		// The long id is narrowed to int for the client call, so ids above Integer.MAX_VALUE wrap
		// around silently; pull request numbers are expected to fit in an int.
		GitHubPullRequest pullRequest = dataFetchConfiguration.client().getPullRequest(repositoryIdentifier, (int) id);
		// Without payload index writing configured, the index is never touched and only the API
		// result is returned.
		if (!dataFetchConfiguration.shouldWriteIntoPayloadIndex()) {
			return pullRequest;
		}
		// A storage failure is only logged, so the caller still gets the pull request fetched from
		// the API; the index write is best effort.
		try {
			dataFetchConfiguration.webhookPayloadIndex()
					.storePullRequest(new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(),
							pullRequest.number()), pullRequest);
		} catch (StorageException e) {
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to store pull request '{}' in the webhook payload index.", pullRequest.number());
		}
		return pullRequest;
	}

	/**
	 * Fetches check runs for a given commit from the GitHub API. The fetched check runs are also written into the
	 * index backed by webhook payloads if configured.
	 */
	@Override
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
									   String mergeRequestSourceHead) throws ServiceCallException {
		// The index key is the head commit SHA alone, not the repository.
		return fetchAndWriteInPayloadIndexIfNeeded(
				() -> dataFetchConfiguration.client().getCheckRuns(repositoryIdentifier, mergeRequestSourceHead),
				checkRuns -> dataFetchConfiguration.webhookPayloadIndex().addCheckRuns(mergeRequestSourceHead,
						checkRuns),
				"Failed to store check runs for commit: '{}' in the webhook payload index.", mergeRequestSourceHead);
	}

	/**
	 * Fetches commit statuses from the GitHub API and writes them to the payload index if needed.
	 */
	@Override
	public List<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
													  String mergeRequestSourceHead) throws ServiceCallException {
		return fetchAndWriteInPayloadIndexIfNeeded(
				() -> dataFetchConfiguration.client().getCommitStatuses(repositoryIdentifier, mergeRequestSourceHead),
				commitStatuses -> dataFetchConfiguration.webhookPayloadIndex()
						.addCommitStatuses(mergeRequestSourceHead, commitStatuses),
				"Failed to store GitHub commit statuses for commit '{}' in the webhook payload index.",
				mergeRequestSourceHead);
	}

	/**
	 * Fetches all currently open pull requests in the given repository directly from the GitHub API
	 * and writes them into the payload index if needed.
	 */
	@Override
	public List<GitHubPullRequest> getAllOpenPlatformMergeRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		List<GitHubPullRequest> openPullRequests =
				dataFetchConfiguration.client().getOpenPullRequests(repositoryIdentifier);
		// An empty result is never written, so a repository with no open pull requests leaves the
		// index unchanged rather than recording an empty list.
		if (dataFetchConfiguration.shouldWriteIntoPayloadIndex() && !openPullRequests.isEmpty()) {
			try {
				dataFetchConfiguration.webhookPayloadIndex()
						.storePullRequests(repositoryIdentifier.asRepositoryPath(), openPullRequests);
			} catch (StorageException e) {
				// The log lists all pull request numbers joined by commas, for example "12,15,40",
				// so each affected pull request can be identified.
				LOGGER.atWarn().withThrowable(e).log("Failed to store pull requests '{}' in the webhook payload " +
								"index.",
						String.join(",", CollectionUtils.map(openPullRequests, pr -> String.valueOf(pr.number()))));
			}
			return openPullRequests;
		}
		return openPullRequests;
	}

	/**
	 * Generic helper method that fetches items, writes them into the payload index if configured,
	 * and logs a warning on failure. If the fetched list is empty, nothing is written to the index.
	 */
	private <T> List<T> fetchAndWriteInPayloadIndexIfNeeded(
			SupplierWithException<List<T>, ServiceCallException> dataFetcher,
			ConsumerWithException<List<T>, StorageException> indexWriter,
			String logMessageFormat, String headCommitSha) throws ServiceCallException {
		// A ServiceCallException from the fetch propagates before any index write, so a failed API
		// call never changes the index.
		List<T> fetchedItems = dataFetcher.get();
		// Empty lists are skipped so that writes never record "no items" for a commit; storage
		// failures are logged and the fetched items are still returned.
		if (dataFetchConfiguration.shouldWriteIntoPayloadIndex() && !fetchedItems.isEmpty()) {
			try {
				indexWriter.accept(fetchedItems);
			} catch (StorageException e) {
				// The format string is expected to hold exactly one placeholder, filled with the
				// head commit SHA.
				LOGGER.atWarn().withThrowable(e).log(logMessageFormat, headCommitSha);
			}
			return fetchedItems;
		}
		return fetchedItems;
	}

}
