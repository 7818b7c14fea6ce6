package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A repository as GitHub's REST API describes it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubRepository(@JsonProperty("full_name") String fullName, @JsonProperty("clone_url") String cloneUrl,
		@JsonProperty("html_url") String htmlUrl) implements Serializable {

	/** Whether this and the other repository are the same (GitHub ignores the case of "owner/name"). */
	public boolean isSameRepository(GitHubRepository other) {
		return fullName.equalsIgnoreCase(other.fullName);
	}
}
