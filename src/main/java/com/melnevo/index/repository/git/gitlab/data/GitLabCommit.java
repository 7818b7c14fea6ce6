package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data class for a GitLab commit.
 */
public record GitLabCommit(@JsonProperty String id, @JsonProperty String message) {
}
