/*
 * Jackson-mapped repository: numeric id, full name from full_name, clone URL from clone_url, and a
 * nested object holding the admin, push and pull flags.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaRepository(@JsonProperty int id, @JsonProperty("full_name") String fullName,
							  @JsonProperty("clone_url") String cloneUrl,
							  @JsonProperty GiteaRepositoryPermissions permissions) {

	@JsonCreator
	public GiteaRepository {
	}
}
