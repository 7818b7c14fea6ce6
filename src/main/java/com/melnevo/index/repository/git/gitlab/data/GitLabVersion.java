package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Version of a GitLab instance.
 */
public record GitLabVersion(@JsonProperty String version) {
}
