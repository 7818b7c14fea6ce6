package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubUser;

/**
 * Payload which is included in webhook event, see
 * <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=created#github_app_authorization">GitHub
 * Docs GitHub app authorization event</a>
 */
public record GitHubAppAuthorizationEventPayload(
		@JsonProperty
		String action,
		@JsonProperty
		GitHubUser sender) {
}
