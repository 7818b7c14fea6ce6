package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload which is included in webhook event, see
 * <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=created#check_run">Github
 * Docs check_run event</a>
 *
 * @param headCommitSha Head Commit Sha the check run is created for. This can be the pull request head commit id or the
 *                      branch head commit id.
 */
public record CheckRunPayLoad(
		@JsonProperty
		String name,
		@JsonProperty("head_sha")
		String headCommitSha
) {
}
