/*
 * Request body for creating a commit status; Jackson writes targetUrl under target_url and the
 * other three fields under their own names.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaCommitStatusCreate(@JsonProperty String context, @JsonProperty String description,
									  @JsonProperty String state, @JsonProperty("target_url") String targetUrl) {
}
