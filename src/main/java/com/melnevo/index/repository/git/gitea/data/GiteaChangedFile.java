/*
 * Jackson-mapped record holding the name of one file reported as changed.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaChangedFile(@JsonProperty String filename) {
}
