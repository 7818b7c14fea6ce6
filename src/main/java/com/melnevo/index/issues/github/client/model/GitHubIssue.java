package com.melnevo.index.issues.github.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubUser;

import org.jspecify.annotations.Nullable;

/**
 * An issue as returned by GitHub's issue REST API. Timestamps are ISO-8601 instants, e.g.
 * {@code 2017-11-17T12:30:08Z}.
 *
 * @param number    the issue number within its repository
 * @param title     the title
 * @param body      the description, <code>null</code> if there is none
 * @param state     "open" or "closed"
 * @param createdAt the creation time
 * @param updatedAt the time of the last update
 * @param closedAt  the time the issue was closed, <code>null</code> if it is open
 * @param user      the author
 * @param assignee  the (first) assignee, <code>null</code> if there is none
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubIssue(@JsonProperty("number") long number, @JsonProperty("title") String title,
		@JsonProperty("body") @Nullable String body, @JsonProperty("state") String state,
		@JsonProperty("created_at") String createdAt, @JsonProperty("updated_at") String updatedAt,
		@JsonProperty("closed_at") @Nullable String closedAt, @JsonProperty("user") @Nullable GitHubUser user,
		@JsonProperty("assignee") @Nullable GitHubUser assignee) {
}
