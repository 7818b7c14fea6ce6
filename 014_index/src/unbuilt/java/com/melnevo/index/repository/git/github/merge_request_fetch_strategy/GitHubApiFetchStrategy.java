/*
 * Fetches pull requests, check runs and commit statuses through the GitHub client held by the
 * shared GitHubDataFetchConfiguration and, when that configuration enables it, also writes the
 * results into the webhook payload index so later reads can be served from stored data. Each
 * method calls the client first, so a ServiceCallException propagates before any index work
 * happens. Index writes are best effort: a StorageException is logged as a warning and the fetched
 * data is still returned. The single pull request path writes inline, while check runs and commit
 * statuses share fetchAndWriteInPayloadIndexIfNeeded.
 */
package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NonNull;

/**
 * Provides merge request data by fetching it using GitHub's API.
 */
public class GitHubApiFetchStrategy implements IGitHubMergeRequestDataFetchStrategy {

	private final GitHubDataFetchConfiguration dataFetchConfiguration;
	private static final Logger LOGGER = LogManager.getLogger();

	public GitHubApiFetchStrategy(GitHubDataFetchConfiguration dataFetchConfiguration) {
		this.dataFetchConfiguration = dataFetchConfiguration;
	}

	@Override
	public @NonNull GitHubPullRequest getPlatformMergeRequest(
			PlatformRepositoryIdentifier repositoryIdentifier, long id
	) throws ServiceCallException {
		GitHubPullRequest pullRequest = dataFetchConfiguration.client().getPullRequest(repositoryIdentifier, (int) id);
		if (!dataFetchConfiguration.shouldWriteIntoPayloadIndex()) {
			return pullRequest;
		}

		try {
			// The key uses the number from the returned pull request, not the requested id; the
			// index turns it into the sanitized repository name plus '#' plus that number, which
			// is the same key getPullRequest reads.
			dataFetchConfiguration.webhookPayloadIndex().addPullRequestFromPayload(
					new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), pullRequest.number()),
					pullRequest);
		} catch (StorageException e) {
			// Swallowing the storage failure keeps the API result usable; the index simply lacks
			// this entry until a later write succeeds.
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to store pull request '{}' in the webhook payload index.", pullRequest.number());
		}
		return pullRequest;
	}

	@Override
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier,
			String mergeRequestSourceHead) throws ServiceCallException {
		return fetchAndWriteInPayloadIndexIfNeeded(
				() -> dataFetchConfiguration.client().getCheckRuns(repositoryIdentifier, mergeRequestSourceHead),
				checkRuns -> dataFetchConfiguration.webhookPayloadIndex()
						.addCheckRunsFromPayload(mergeRequestSourceHead, checkRuns),
				"Failed to store check runs for commit: '{}' in the webhook payload index.",
				mergeRequestSourceHead
		);
	}

	@Override
	public List<GitHubCommitStatus> getCommitStatuses(
			PlatformRepositoryIdentifier repositoryIdentifier, String mergeRequestSourceHead
	) throws ServiceCallException {
		return fetchAndWriteInPayloadIndexIfNeeded(
				() -> dataFetchConfiguration.client().getCommitStatuses(repositoryIdentifier, mergeRequestSourceHead),
				commitStatuses -> dataFetchConfiguration.webhookPayloadIndex()
						.addCommitStatusesFromPayload(mergeRequestSourceHead, commitStatuses),
				"Failed to store GitHub commit statuses for commit '{}' in the webhook payload index.",
				mergeRequestSourceHead
		);
	}

	@Override
	public List<GitHubPullRequest> getAllOpenPlatformMergeRequests(
			PlatformRepositoryIdentifier repositoryIdentifier
	) throws ServiceCallException {
		List<GitHubPullRequest> openPullRequests = dataFetchConfiguration.client()
				.getOpenPullRequests(repositoryIdentifier);
		// An empty result is returned without touching the index, so no write is attempted for a
		// repository with no open pull requests.
		if (!dataFetchConfiguration.shouldWriteIntoPayloadIndex() || openPullRequests.isEmpty()) {
			return openPullRequests;
		}

		try {
			dataFetchConfiguration.webhookPayloadIndex()
					.addPullRequestsFromPayload(repositoryIdentifier.asRepositoryName(), openPullRequests);
		} catch (StorageException e) {
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to store pull requests '{}' in the webhook payload index.",
							String.join(",", CollectionUtils.map(openPullRequests, pr -> String.valueOf(pr.number())))
					);
		}
		return openPullRequests;
	}

	/**
	 * Runs dataFetcher, then hands the same list to indexWriter only if writing is enabled and the
	 * list is non-empty. For check runs and commit statuses the index merges the list into the set
	 * stored for the SHA, replacing entries with the same key, so skipping empty lists avoids
	 * reading and rewriting an unchanged set. headCommitSha is used only as the argument of the
	 * warning message.
	 */
	private <T> List<T> fetchAndWriteInPayloadIndexIfNeeded(
			SupplierWithException<List<T>, ServiceCallException> dataFetcher,
			ConsumerWithException<List<T>, StorageException> indexWriter, String logMessageFormat, String headCommitSha
	) throws ServiceCallException {

		List<T> fetchedItems = dataFetcher.get();
		if (!dataFetchConfiguration.shouldWriteIntoPayloadIndex() || fetchedItems.isEmpty()) {
			return fetchedItems;
		}

		try {
			indexWriter.accept(fetchedItems);
		} catch (StorageException e) {
			LOGGER.atWarn().withThrowable(e).log(logMessageFormat, headCommitSha);
		}
		return fetchedItems;
	}
}
