package com.melnevo.index.repository.git.github.data;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A file changed by a pull request.
 *
 * @param fileName         the path of the file
 * @param status           e.g. "added", "modified", "removed", "renamed"
 * @param previousFileName the former path of a renamed file
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubChangedFile(@JsonProperty("filename") String fileName, @JsonProperty("status") String status,
		@JsonProperty("previous_filename") @Nullable String previousFileName) {
}
