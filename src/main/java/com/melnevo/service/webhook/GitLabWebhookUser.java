package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * GitLab {@code user} block carried by webhook payloads. The {@code username} may be missing,
 * in which case the display {@code name} is used instead where a user name is needed.
 */
class GitLabWebhookUser {

	@JsonProperty("id")
	long id;

	@JsonProperty("name")
	String name;

	@JsonProperty("username")
	@Nullable
	String username;
}
