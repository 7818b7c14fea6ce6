/*
 * Jackson-mapped record for one side of a pull request: the branch ref, its commit sha and the
 * repository that holds it.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPRBranchInfo(@JsonProperty String ref, @JsonProperty String sha,
								@JsonProperty GiteaRepository repo) {

	@JsonCreator
	public GiteaPRBranchInfo {
	}
}
