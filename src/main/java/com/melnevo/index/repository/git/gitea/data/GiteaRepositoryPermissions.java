/*
 * Jackson-mapped admin, push and pull flags, read from the permissions field of a repository
 * record.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaRepositoryPermissions(@JsonProperty boolean admin, @JsonProperty boolean push,
										 @JsonProperty boolean pull) {

	@JsonCreator
	public GiteaRepositoryPermissions {
	}
}
