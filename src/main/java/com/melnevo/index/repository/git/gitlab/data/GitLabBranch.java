package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A GitLab branch. */
public record GitLabBranch(@JsonProperty String name, @JsonProperty("protected") boolean isProtected) {
}
