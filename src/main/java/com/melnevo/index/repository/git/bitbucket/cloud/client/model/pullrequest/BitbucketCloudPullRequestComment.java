/*
 * Record for a pull request comment: an id and a content object whose raw text getRawContent
 * unwraps. In JSON the comment component appears as "content".
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketCloudPullRequestComment(
		@JsonProperty Integer id, @JsonProperty("content") BitbucketCloudComment comment
) {

	/**
	 * Builds a comment from raw text alone, with a null id.
	 */
	public BitbucketCloudPullRequestComment(String commentContent) {
		this(null, new BitbucketCloudComment(commentContent));
	}

	public String getRawContent() {
		return comment.raw();
	}


	@JsonProperty
	@Override
	public Integer id() {
		return id;
	}

	@JsonProperty("content")
	@Override
	public BitbucketCloudComment comment() {
		return comment;
	}
}
