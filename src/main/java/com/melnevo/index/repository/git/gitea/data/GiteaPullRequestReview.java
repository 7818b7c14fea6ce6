/*
 * Jackson-mapped pull request review: its id, body text and submission time from submitted_at.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestReview(@JsonProperty int id, @JsonProperty String body,
									 @JsonProperty("submitted_at") String submittedAt) {

}
