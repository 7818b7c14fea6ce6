package com.melnevo.index.repository.git.github.data;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit status of GitHub's statuses API, e.g. set by a CI build.
 *
 * @param context the name of the status (e.g. of the build job)
 * @param state   one of "error", "failure", "pending", "success"
 */
@IndexValueClass
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubCommitStatus(@JsonProperty("context") String context, @JsonProperty("state") String state,
		@JsonProperty("description") @Nullable String description,
		@JsonProperty("target_url") @Nullable String targetUrl,
		@JsonProperty("updated_at") @Nullable String updatedAt) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returns whether the status is final (not pending). */
	public boolean isCompleted() {
		return !"pending".equals(state);
	}
}
