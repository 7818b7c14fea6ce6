package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The DTO for the build of the GitHub Rest API that bridges to the GitHub representation of fetching branches.
 * <p>
 * https://docs.github.com/en/pull-requests/collaborating-with-pull-requests/proposing-changes-to-your-work-with-pull-requests/about-branches
 */
public record GitHubBranch(@JsonProperty String name, @JsonProperty("protected") boolean isProtected) {

	@Override
	@JsonProperty
	public String name() {
		return name;
	}

	/**
	 * "protected" is a Java keyword, so the record component is called isProtected and mapped
	 * back.
	 */
	@Override
	@JsonProperty("protected")
	public boolean isProtected() {
		return isProtected;
	}
}
