/*
 * Answers single pull request lookups only from the webhook payload index, building the cache key
 * from the repository path and the requested id. It never calls the Bitbucket Server API and
 * implements only the single-lookup fetcher interface, so it offers no listing of open pull
 * requests.
 */
package com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy;

import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestFetcher;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Fetches PR data from the webhook payloads cached in the {@link BitbucketServerWebhookPayloadIndex}, without calling
 * the Bitbucket Server API.
 */
public class BitbucketServerWebhookPayloadFetchStrategy implements IMergeRequestFetcher<BitbucketServerPullRequest> {

	private final BitbucketServerWebhookPayloadIndex webhookPayloadIndex;

	public BitbucketServerWebhookPayloadFetchStrategy(BitbucketServerWebhookPayloadIndex webhookPayloadIndex) {
		this.webhookPayloadIndex = webhookPayloadIndex;
	}

	@Override
	public @Nullable BitbucketServerPullRequest getPlatformMergeRequest(PlatformRepositoryIdentifier repositoryIdentifier,
			long id) throws StorageException {
		// Null comes back both when nothing is cached and when only a deletion tombstone is
		// cached, so this result cannot tell the two apart; the index's getCachedPullRequest
		// exposes the difference.
		return webhookPayloadIndex.getPullRequest(new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), id));
	}
}
