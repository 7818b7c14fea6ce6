/*
 * Holds a GitLab user as Jackson reads it from API JSON, with avatar_url and web_url parsed into
 * URIs.
 */
package com.melnevo.index.issues.gitlab.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

public record GitLabUser(@JsonProperty("id") long id,
						 @JsonProperty("username") String username,
						 @JsonProperty("name") String name,
						 @JsonProperty("avatar_url") URI avatarUrl,
						 @JsonProperty("web_url") URI webUrl) {
}
