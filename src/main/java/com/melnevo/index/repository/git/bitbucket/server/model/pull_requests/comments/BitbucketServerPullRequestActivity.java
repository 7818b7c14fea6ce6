package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * The structure of the returned json object for a {@link BitbucketServerPullRequestActivities}.
 */
public record BitbucketServerPullRequestActivity(@JsonProperty int id, @JsonProperty String action,
												 @JsonProperty @Nullable BitbucketServerPullRequestComment comment) {
}
