package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * A state change event for an issue. Technically, issues in GitLab do not have a state associated with them directly,
 * instead they are in the state established by the most recent state change event. This means that an issue always is
 * {@link EGitLabIssueState#OPEN} until you find a {@link GitLabIssueStateEvent} that closes it.
 *
 * @param eventId The {@code id} field returned by GitLab. Named {@code eventId} here as {@link GitLabIssue#id()} is
 * the ID of the issue the event belongs to.
 * @param user The user who caused this state change to occur
 * @param createdAt When this state change occurred
 * @param state The new state of the issue after this event
 */
public record GitLabIssueStateEvent(@JsonProperty("id") long eventId,
									@JsonProperty("user") GitLabUser user,
									@JsonProperty("created_at") Instant createdAt,
									@JsonProperty("state") EGitLabIssueState state) {
}
