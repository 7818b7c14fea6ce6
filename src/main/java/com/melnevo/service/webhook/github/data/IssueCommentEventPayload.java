package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubUser;

import org.jspecify.annotations.Nullable;

/**
 * Represents the payload included in <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=created#issue_comment">
 * {@code issue_comment} webhook events</a> dispatched when a comment is created, edited, or deleted on an issue or pull request.
 * <p>
 * Note that GitHub places pull requests under the {@code issue} object of this event (the same dual-purpose shape
 * as the Issues API). The {@link #issue()} object therefore carries a {@link IssuePayload#pullRequest()} indicator
 * that callers must read to filter the event down to pull request comments (which is the only case Melnevo acts on).
 *
 * @param action      The kind of change. One of {@code created}, {@code edited}, or {@code deleted}.
 * @param issue       The issue or pull request that the comment was made on.
 * @param comment     The comment itself.
 * @param repository  The repository on which the comment was made.
 */
public record IssueCommentEventPayload(@JsonProperty String action, @JsonProperty IssuePayload issue, @JsonProperty
CommentPayload comment, @JsonProperty RepositoryPayload repository) {

	/**
	 * @param number      The PR number on this repository.
	 * @param state       Issue/PR state as reported by GitHub, e.g. {@code open} or {@code closed}.
	 * @param author      Author of the issue or PR. Compared against the comment author when deciding whether the
	 *                    comment was placed by the PR author themselves rather than a third party.
	 * @param pullRequest Present (non-{@code null}) only when the issue-shaped object is actually a pull request.
	 *                    We treat its presence as the filter signal: Melnevo only acts on pull request comments.
	 */
	public record IssuePayload(@JsonProperty int number, @JsonProperty String state, @JsonProperty("user") GitHubUser
			author, @JsonProperty("pull_request") IssuePayload.@Nullable PullRequestPayload pullRequest) {

		/**
		 * Inner marker object indicating that the issue payload is a pull request.
		 *
		 * @param url API URL of the underlying pull request resource.
		 */
		public record PullRequestPayload(@JsonProperty String url) {
		}
	}

	/**
	 * @param id     GitHub-wide numeric identifier of the comment.
	 * @param body   The raw text of the comment as posted by the user.
	 * @param author The author of the comment.
	 */
	public record CommentPayload(@JsonProperty long id, @JsonProperty String body, @JsonProperty("user") GitHubUser
			author) {
	}
}
