package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.github.GitHubRepository;
import com.melnevo.core.authenticate.github.dto.Installation;

/**
 * Payload that is included in installation webhook events.
 */
public record InstallationEventPayload(
		@JsonProperty
		String action,
		@JsonProperty
		Installation installation,
		@JsonProperty
		GitHubRepository[] repositories) {
}
