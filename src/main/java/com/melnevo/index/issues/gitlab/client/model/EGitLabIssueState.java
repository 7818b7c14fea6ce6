package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of a GitLab issue, as set by its most recent state change event.
 */
public enum EGitLabIssueState {

	/** The issue is open (also after being reopened). */
	@JsonProperty("opened")
	OPEN,

	/** The issue is closed. */
	@JsonProperty("closed")
	CLOSED,

	/** The issue was reopened; a reopened issue is open again. */
	@JsonProperty("reopened")
	REOPENED
}
