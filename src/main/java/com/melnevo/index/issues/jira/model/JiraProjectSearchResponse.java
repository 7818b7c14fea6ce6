package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Model for the response from the paginated Jira project search endpoint.
 */
public record JiraProjectSearchResponse(@JsonProperty("values") JiraProject[] projects,
										/**
										 * Whether the current page is the last one.
										 */
										@JsonProperty("isLast") boolean isLastPage,
										/**
										 * The URI for the next page of results, if present.
										 */
										@JsonProperty @Nullable String nextPage) {

	/**
	 * Returns the next page URI, if present.
	 */
	public Optional<String> getNextPage() {
		return Optional.ofNullable(nextPage);
	}

	public List<JiraProject> getProjects() {
		// The list is a fixed-size view backed by the array, and it throws NullPointerException if
		// the values array was absent.
		return Arrays.asList(projects);
	}
}
