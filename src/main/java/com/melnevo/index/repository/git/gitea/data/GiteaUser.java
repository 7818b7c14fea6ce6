package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user of Gitea.
 *
 * @param username the login name
 * @param fullName the full name
 * @param email    the e-mail address
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GiteaUser(@JsonProperty("login") String username, @JsonProperty("full_name") String fullName,
		@JsonProperty String email) {
}
