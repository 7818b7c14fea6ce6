package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type of a GitLab issue.
 */
public enum EGitLabIssueType {

	/** A regular issue. */
	@JsonProperty("issue")
	ISSUE,

	/** An incident. */
	@JsonProperty("incident")
	INCIDENT,

	/** A test case. */
	@JsonProperty("test_case")
	TEST_CASE,

	/** A task. */
	@JsonProperty("task")
	TASK
}
