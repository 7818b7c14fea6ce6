/*
 * Decorates another fetch strategy so that each pull request and each open pull request list it
 * returns is also written to the webhook payload index before being handed back. Storage failures
 * during these writes are logged as warnings and swallowed, so the caller still receives the
 * fetched data and a cache problem does not fail the fetch. Service failures from the delegate
 * propagate before the index is touched.
 */
package com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestDataFetchStrategy;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Wraps an API-backed delegate fetch strategy and feeds every fetched pull request and every fetched snapshot of open
 * pull requests into the webhook payload index. This warms the cache with up-to-date PR data.
 */
public class BitbucketServerCacheWarmingFetchStrategy implements IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> apiBackedDelegate;
	private final BitbucketServerWebhookPayloadIndex webhookPayloadIndex;

	public BitbucketServerCacheWarmingFetchStrategy(
			IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> apiBackedDelegate,
			BitbucketServerWebhookPayloadIndex webhookPayloadIndex) {
		this.apiBackedDelegate = apiBackedDelegate;
		this.webhookPayloadIndex = webhookPayloadIndex;
	}

	@Override
	public @Nullable BitbucketServerPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
			long id) throws ServiceCallException, StorageException {
		BitbucketServerPullRequest pullRequest = apiBackedDelegate.getPlatformMergeRequest(repositoryIdentifier, id);
		// A null from the delegate is returned without any index write, so this path writes no
		// tombstone and leaves any existing cache entry as it is.
		if (pullRequest == null) {
			return null;
		}
		try {
			// The key uses the id from the fetched payload, not the requested id. The write is
			// dropped if a newer version or a tombstone that is not older is cached: with a
			// tombstone at version 5, incoming version 5 is dropped and version 6 is stored.
			webhookPayloadIndex.storePullRequest(
					new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), pullRequest.id()), pullRequest);
		} catch (StorageException e) {
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to store pull request '{}' in the webhook payload index.", pullRequest.id());
		}
		return pullRequest;
	}

	@Override
	public List<BitbucketServerPullRequest> getAllOpenPlatformMergeRequests(
			PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		List<BitbucketServerPullRequest> openPullRequests = apiBackedDelegate.getAllOpenPlatformMergeRequests(repositoryIdentifier);
		try {
			// The list is treated as a complete snapshot, so cached non-tombstone entries of the
			// repository missing from it are evicted and an empty list evicts all of them; the
			// delegate must return every open pull request.
			webhookPayloadIndex.applyOpenPullRequestsSnapshot(repositoryIdentifier.asRepositoryPath(), openPullRequests);
		} catch (StorageException e) {
			LOGGER.atWarn().withThrowable(e)
					.log("Failed to apply the open pull request snapshot to the webhook payload index for repository '{}'.",
							repositoryIdentifier.asRepositoryPath());
		}
		// The delegate's list is returned as-is, whether or not applying the snapshot succeeded.
		return openPullRequests;
	}
}
