/*
 * Request body for submitting a review made of a summary body, inline comments and an event name.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record GiteaPullRequestReviewCreate(@JsonProperty String body,
										   @JsonProperty GiteaPullRequestReviewCommentCreate[] comments,
										   @JsonProperty String event) {

	/**
	 * Builds a review with only a summary body, an empty comment array and the event COMMENT.
	 */
	public GiteaPullRequestReviewCreate(String body) {
		this(body, new GiteaPullRequestReviewCommentCreate[0], "COMMENT");
	}

	/**
	 * Builds a review of only inline comments, with an empty body and the event COMMENT; the list
	 * becomes an array for the comments field.
	 */
	public GiteaPullRequestReviewCreate(List<GiteaPullRequestReviewCommentCreate> comments) {
		this("", comments.toArray(new GiteaPullRequestReviewCommentCreate[0]), "COMMENT");
	}
}
