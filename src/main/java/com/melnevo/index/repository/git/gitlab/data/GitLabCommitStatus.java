/*
 * Pairs a commit status name with its state string as read from JSON, and offers the known state
 * strings as constants to compare against the status component.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Status of a GitLab commit.
 */
public record GitLabCommitStatus(@JsonProperty String name, @JsonProperty String status) {

	/**
	 * These hold raw state strings. Because status is a plain String, a state not listed here
	 * still deserializes and simply equals none of them.
	 */
	public static final String SUCCESSFUL_STATUS = "success";
	public static final String FAILED_STATUS = "failed";
	public static final String WARNING_STATUS = "warning";
	public static final String RUNNING_STATUS = "running";
	public static final String PENDING_STATUS = "pending";
	public static final String CANCELED_STATUS = "canceled";
	public static final String SKIPPED_STATUS = "skipped";
	public static final String CREATED_STATUS = "created";
	public static final String MANUAL_STATUS = "manual";
	public static final String SCHEDULED_STATUS = "scheduled";
}
