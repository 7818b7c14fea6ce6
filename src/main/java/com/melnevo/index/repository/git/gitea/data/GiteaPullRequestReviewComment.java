/*
 * Jackson-mapped review comment: its text, the file path it targets and an int position.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestReviewComment(@JsonProperty String body, @JsonProperty String path,
											@JsonProperty int position) {
}
