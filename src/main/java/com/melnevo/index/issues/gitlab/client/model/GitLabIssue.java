/*
 * Holds one GitLab issue as Jackson reads it from API JSON, where id is the instance-wide ID and
 * iid is stored as issueId, the number within the project. The two copy methods rebuild the issue
 * at an earlier point: atCreation gives the opened state, and withStateChange applies one state
 * event on top of any copy.
 */
package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

public record GitLabIssue(@JsonProperty("id") long id,
						  @JsonProperty("iid") long issueId,
						  @JsonProperty("project_id") long projectId,
						  @JsonProperty("title") String title,
						  @JsonProperty("description") String description,
						  @JsonProperty("state") EGitLabIssueState state,
						  @JsonProperty("created_at") Instant createdAt,
						  @JsonProperty("updated_at") Instant updatedAt,
						  @JsonProperty("closed_at") @Nullable Instant closedAt,
						  @JsonProperty("closed_by") @Nullable GitLabUser closedBy,
						  @JsonProperty("labels") List<String> labels,
						  @JsonProperty("assignees") List<GitLabUser> assignees,
						  @JsonProperty("author") GitLabUser author,
						  @JsonProperty("issue_type") EGitLabIssueType issueType,
						  @JsonProperty("web_url") URI webUrl) {

	/**
	 * Creates a copy of this issue with the data applied from the given state change event.
	 */
	public GitLabIssue withStateChange(GitLabIssueStateEvent stateChange) {
		// Only a CLOSED event sets closing data; for example, CLOSED at time T by user U gives
		// closedAt T and closedBy U, while any other state clears both.
		Instant closedAt = stateChange.state() == EGitLabIssueState.CLOSED ? stateChange.createdAt() : null;
		GitLabUser closedBy = stateChange.state() == EGitLabIssueState.CLOSED ? stateChange.user() : null;
		return new GitLabIssue(id, issueId, projectId, title, description, stateChange.state(), createdAt,
				stateChange.createdAt(), closedAt, closedBy, labels, assignees, author, issueType, webUrl);
	}

	/**
	 * Creates a copy of this issue, which represents it at the time of its creation.
	 */
	public GitLabIssue atCreation() {
		// Uses createdAt as updatedAt and drops closing data; labels and assignees keep their
		// current values.
		return new GitLabIssue(id, issueId, projectId, title, description, EGitLabIssueState.OPEN, createdAt, createdAt,
				null, null, labels, assignees, author, issueType, webUrl);
	}
}
