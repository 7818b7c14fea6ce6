package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payload which is included in "status" events. It contains a single commit for which the status was updated.
 */
public record CommitStatusPayload(
		@JsonProperty
		String sha,
		@JsonProperty
		RepositoryPayload repository,
		@JsonProperty
		String context,
		@JsonProperty
		String state
) {}
