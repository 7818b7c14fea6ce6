/*
 * Request body for one inline review comment on a file path; Jackson writes newPosition as
 * new_position.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestReviewCommentCreate(@JsonProperty String body, @JsonProperty String path,
												  @JsonProperty("new_position") int newPosition) {
}
