/*
 * Request body carrying the text of a new issue comment as a single body field.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaIssueCommentCreate(@JsonProperty String body) {
}
