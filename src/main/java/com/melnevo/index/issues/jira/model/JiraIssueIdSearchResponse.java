/*
 * One page of issue-id search results read by Jackson. The JSON isLast flag binds to isLastPage,
 * and a missing nextPageToken becomes an empty Optional.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

public record JiraIssueIdSearchResponse(@JsonProperty List<JiraIssueId> issues,
										@JsonProperty("isLast") boolean isLastPage,
										@JsonProperty @Nullable String nextPageToken) {

	public List<String> getIssueIds() {
		// Reduces each nested id object to its id string.
		return CollectionUtils.map(issues, JiraIssueId::id);
	}

	/**
	 * The next page token, if present.
	 */
	public Optional<String> getNextPageToken() {
		return Optional.ofNullable(nextPageToken);
	}

	private record JiraIssueId(@JsonProperty String id) {
	}
}
