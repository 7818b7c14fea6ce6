/*
 * Jackson-mapped webhook config: the target URL and the content type, written as content_type.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaWebhookConfig(@JsonProperty String url, @JsonProperty("content_type") String contentType) {

	@JsonCreator
	public GiteaWebhookConfig {
	}
}
