package com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.webhook.CompositeMergeRequestFetchStrategy;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestDataFetchStrategy;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Creates fetch strategies for merge request data, i.e. pull requests, from Bitbucket Server. If the feature toggle
 * {@link EFeatureToggle#ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS} is disabled, the strategies are
 * constructed in a way to leave out any webhook payload related cache functionality (reading from cache and warming the
 * cache).
 */
public class BitbucketServerMergeRequestDataFetchStrategyFactory {

	private BitbucketServerMergeRequestDataFetchStrategyFactory() {
	}

	/**
	 * Fetch strategy primarily based on the cached webhook payloads, combined with Bitbucket Server API calls. All PR
	 * data fetched from the API is used to warm up the cache.
	 */
	public static IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> createCacheFirstStrategy(
			BitbucketServerClient client, BitbucketServerWebhookPayloadIndex webhookPayloadIndex) {
		BitbucketServerApiFetchStrategy apiStrategy = new BitbucketServerApiFetchStrategy(client);
		// With the toggle off the plain API strategy is returned, so neither the cache is read nor
		// warmed.
		if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
			return apiStrategy;
		}
		BitbucketServerCacheWarmingFetchStrategy cacheWarmingStrategy =
				new BitbucketServerCacheWarmingFetchStrategy(apiStrategy, webhookPayloadIndex);
		// The webhook payload strategy is listed first and the warming API strategy second, so the
		// cache is consulted before the API is called.
		return new CompositeMergeRequestFetchStrategy<>(
				new BitbucketServerWebhookPayloadFetchStrategy(webhookPayloadIndex),
				cacheWarmingStrategy
		);
	}

	/**
	 * Fetch strategy which only interacts with the Bitbucket Server API, but still warms the webhook payload cache.
	 */
	public static IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> createApiOnlyStrategy(
			BitbucketServerClient client, BitbucketServerWebhookPayloadIndex webhookPayloadIndex) {
		BitbucketServerApiFetchStrategy apiStrategy = new BitbucketServerApiFetchStrategy(client);
		if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
			return apiStrategy;
		}
		// Unlike the cache-first variant, no cache read happens here; the index is only written by
		// the warming wrapper.
		return new BitbucketServerCacheWarmingFetchStrategy(apiStrategy, webhookPayloadIndex);
	}
}
