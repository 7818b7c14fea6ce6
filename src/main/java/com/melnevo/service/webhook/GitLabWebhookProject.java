/*
 * Holds a GitLab project's id, namespaced path and clone URLs; the SSH URL may be absent, and
 * callers skip it when empty.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * GitLab {@code project} block carried by webhook payloads.
 */
class GitLabWebhookProject {

	@JsonProperty("id")
	int id;

	@JsonProperty("path_with_namespace")
	String pathWithNamespace;

	@JsonProperty("git_http_url")
	String gitHttpUrl;

	@JsonProperty("git_ssh_url")
	@Nullable
	String sshUrlToRepo;
}
