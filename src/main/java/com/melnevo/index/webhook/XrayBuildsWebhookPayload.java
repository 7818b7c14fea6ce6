package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.util.List;

/**
 * Payload for Xray-builds webhooks.
 */
public record XrayBuildsWebhookPayload(
	@JsonProperty String projectId,
	@JsonProperty List<NameWithVersion> updatedBuilds
) {
}
