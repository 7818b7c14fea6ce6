/*
 * Wraps every webhook body in an envelope with an event type and a data field. The static
 * factories fix the pairing; for example, forXrayBuilds tags its payload XRAY_BUILDS, which is
 * serialized as "xray-builds-updated".
 */
package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

public record WebhookPayload<T>(
	@JsonProperty
	EWebhookEventType eventType,
	@JsonProperty
	T data) {
	public static WebhookPayload<CommitAnalyzedWebhookPayload> forCommitAnalyzed(CommitAnalyzedWebhookPayload postCommitPayload) {
		return new WebhookPayload<>(EWebhookEventType.COMMIT_ANALYZED, postCommitPayload);
	}

	public static WebhookPayload<XrayBuildsWebhookPayload> forXrayBuilds(XrayBuildsWebhookPayload xrayBuildsPayload) {
		return new WebhookPayload<>(EWebhookEventType.XRAY_BUILDS, xrayBuildsPayload);
	}

	public static WebhookPayload<MergeRequestAnalyzedWebhookPayload> forMergeRequestAnalyzed(
			MergeRequestAnalyzedWebhookPayload mergeRequestPayload) {
		return new WebhookPayload<>(EWebhookEventType.MERGE_REQUEST_ANALYZED, mergeRequestPayload);
	}
}
