package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/** A GitLab user as the merge request and user endpoints of GitLab's REST API describe it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitLabUser(@JsonProperty("id") int id, @JsonProperty("username") String username,
		@JsonProperty("name") String name, @JsonProperty("email") @Nullable String email) implements Serializable {
}
