/*
 * Holds two flags of a GitHub project, voting on findings and detailed line comments, that are
 * read from and written to JSON bodies.
 */
package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

/**
 * Describes the settings for a new repository.
 */
public class GitHubRepositorySettingsDescription {

	/**
	 * @see #isVotingEnabled()
	 */
	@JsonProperty("votingEnabled")
	private boolean votingEnabled;

	/**
	 * @see #isCommentsEnabled()
	 */
	@JsonProperty("commentsEnabled")
	private boolean commentsEnabled;

	/**
	 * Jackson uses this constructor, then sets both fields by their JsonProperty names; any absent
	 * property stays false.
	 */
	@JsonCreator
	public GitHubRepositorySettingsDescription() {
	}

	@VisibleForTesting
	public GitHubRepositorySettingsDescription(boolean votingEnabled, boolean commentsEnabled) {
		this.votingEnabled = votingEnabled;
		this.commentsEnabled = commentsEnabled;
	}

	public boolean isVotingEnabled() {
		return votingEnabled;
	}

	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}
}
