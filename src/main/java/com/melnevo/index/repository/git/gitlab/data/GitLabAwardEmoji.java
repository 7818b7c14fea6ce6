/*
 * Maps an award emoji from JSON into a record. Unknown JSON fields are ignored at both nesting
 * levels.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Award emoji of a GitLab note or merge request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitLabAwardEmoji(@JsonProperty("id") long id, @JsonProperty("name") String name,
							   @JsonProperty("user") @Nullable GitLabAwardEmojiUser user) {

	/**
	 * Keeps only the username of the awarding user; the enclosing user component may be null.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record GitLabAwardEmojiUser(@JsonProperty("username") String username) {
	}
}
