/*
 * Jackson-mapped commit status as read back: its numeric id, status string, context, description,
 * and creation time taken from created_at.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaCommitStatus(@JsonProperty int id, @JsonProperty String status, @JsonProperty String context,
								@JsonProperty String description, @JsonProperty("created_at") String createdAt) {
}
