/*
 * Slimmer pull request shape holding only id, version, description and reviewers, bound from JSON
 * through the canonical constructor.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerPullRequestDescription(@JsonProperty long id, @JsonProperty int version,
													@JsonProperty String description,
													@JsonProperty BitbucketServerReviewer[] reviewers) {

	@JsonCreator
	public BitbucketServerPullRequestDescription {
	}

}
