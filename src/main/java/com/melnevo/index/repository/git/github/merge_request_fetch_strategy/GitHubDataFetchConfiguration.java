package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import org.solmerio.engine.core.configuration.EFeatureToggle;

import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;

/**
 * What the strategies fetching pull request data use: the API client and the index of the webhook payloads, with the
 * way the index may be accessed.
 */
public record GitHubDataFetchConfiguration(GitHubPullRequestClient client,
		GitHubWebhookPayloadIndex webhookPayloadIndex, EPayloadIndexAccessMode accessMode) {

	/**
	 * Returns whether data may be read from the webhook payload index, which is only the case if pulling merge
	 * request data from webhook payloads is enabled.
	 */
	public boolean shouldReadFromPayloadIndex() {
		return EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled();
	}

	/** Returns whether fetched data is stored in the webhook payload index. */
	public boolean shouldWriteIntoPayloadIndex() {
		return shouldReadFromPayloadIndex() && accessMode == EPayloadIndexAccessMode.READ_WRITE;
	}
}
