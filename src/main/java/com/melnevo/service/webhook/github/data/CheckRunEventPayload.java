package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.github.data.CheckRun;

/**
 * Payload which is included in "check_run" events.
 */
public record CheckRunEventPayload(
		@JsonProperty
		String action,
		@JsonProperty("check_run")
		CheckRun checkRun, @JsonProperty
		RepositoryPayload repository
) {}
