/*
 * Request body for editing a pull request, carrying only a new body text.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaPullRequestPatch(@JsonProperty String body) {
}
