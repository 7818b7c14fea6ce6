/*
 * Jackson-mapped webhook: whether it is active, its event names, its type, a filter read from
 * branch_filter, and a nested config with the target URL and content type.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaWebhook(@JsonProperty boolean active, @JsonProperty String[] events,
						   @JsonProperty String type, @JsonProperty("branch_filter") String branchFilter,
						   @JsonProperty GiteaWebhookConfig config) {

	@JsonCreator
	public GiteaWebhook {
	}
}
