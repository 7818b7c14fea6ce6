/*
 * Receives GitHub's combined commit status JSON, whose fields Jackson fills by reflection; only
 * the individual statuses are exposed, as a list.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Represents the DTO used to return the combined commit statuses. */
public class CombinedCommitStatus {
	@JsonProperty
	@SuppressWarnings("unused")
	private String state;

	@JsonProperty
	@SuppressWarnings("unused")
	private GitHubCommitStatus[] statuses;

	@JsonProperty("total_count")
	@SuppressWarnings("unused")
	private int totalCount;

	@JsonProperty
	@SuppressWarnings("unused")
	private String sha;

	public List<GitHubCommitStatus> getCommitStatuses() {
		// List.of throws NullPointerException if the statuses array is absent or holds a null
		// entry.
		return List.of(statuses);
	}
}
