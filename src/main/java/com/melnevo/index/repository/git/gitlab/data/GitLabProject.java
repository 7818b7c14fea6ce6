/*
 * Holds a project's id, name, namespaced path, default branch and its HTTP and SSH clone addresses
 * as read from JSON. The getters return the stored values, and toString delegates to a helper.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.net.URI;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/** Data class for a GitLab project. */
public class GitLabProject {

	@JsonProperty
	private int id;

	@JsonProperty
	private String name;

	@JsonProperty("path_with_namespace")
	private String pathWithNamespace;

	@JsonProperty("default_branch")
	private String defaultBranch;

	/**
	 * Bound as java.net.URI, so Jackson converts the string and deserialization fails if it is not
	 * a valid URI.
	 */
	@JsonProperty("http_url_to_repo")
	private URI httpUriToRepo;

	@JsonProperty("ssh_url_to_repo")
	private String sshUriToRepo;

	public GitLabProject() {
	}

	/**
	 * The test constructor sets only id and the HTTP URI; all other fields stay null.
	 */
	@VisibleForTesting
	public GitLabProject(int id, URI httpUriToRepo) {
		this.id = id;
		this.httpUriToRepo = httpUriToRepo;
	}

	public int getId() {
		return id;
	}

	public URI getHttpUriToRepo() {
		return httpUriToRepo;
	}

	public String getSshUriToRepo() {
		return sshUriToRepo;
	}

	public @NonNull String getDefaultBranch() {
		return defaultBranch;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
