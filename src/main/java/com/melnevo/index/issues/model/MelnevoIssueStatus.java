package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import org.jspecify.annotations.Nullable;

/**
 * The status of an issue as shown with the commits linked to it: ID, subject, status, whether it is closed, and its
 * URL in the issue tracker.
 *
 * @param id      the issue's ID
 * @param subject the issue's subject
 * @param status  the issue's status in the issue tracker
 * @param closed  whether the issue is closed
 * @param url     the issue's URL in the issue tracker
 */
public record MelnevoIssueStatus(@JsonProperty("id") MelnevoIssueId id, @JsonProperty("subject") @Nullable String subject,
		@JsonProperty("status") @Nullable String status, @JsonProperty("closed") boolean closed,
		@JsonProperty("url") @Nullable String url) {

	/** Constructor for Jackson. */
	@JsonCreator
	public MelnevoIssueStatus {
	}

	/** Creates the status of the given issue. */
	public MelnevoIssueStatus(MelnevoIssue issue) {
		this(issue.getId(), issue.getSubject(), issue.getStatus(), issue.isClosed(), issue.getUrl());
	}
}
