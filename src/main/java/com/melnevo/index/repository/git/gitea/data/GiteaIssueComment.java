/*
 * Jackson-mapped existing issue comment, holding only its numeric id and text body.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaIssueComment(@JsonProperty int id, @JsonProperty String body) {
}
