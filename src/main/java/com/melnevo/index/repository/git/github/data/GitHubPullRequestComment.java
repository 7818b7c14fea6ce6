package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/** DTO for constructing a comment on a GitHub pull request. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GitHubPullRequestComment(@JsonProperty String body, @JsonProperty @Nullable Long id) {

	/* These fields are used for both publishing a single comment and updating/deleting a comment. Fields that are
	 * null are omitted when serialized. */

	@Override
	@JsonProperty
	public String body() {
		return body;
	}

	/**
	 * A null id is omitted from the JSON because of NON_NULL, so the same record serves creating a
	 * comment as well as updating or deleting one.
	 */
	@Override
	@JsonProperty
	public @Nullable Long id() {
		return id;
	}

}
