package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO of a position in a file that a comment thread is anchored to.
 *
 * @param line   the line (1-based)
 * @param offset the character offset in the line (1-based)
 */
public record AzureDevOpsGitFilePositionDto(@JsonProperty("line") int line, @JsonProperty("offset") int offset) {

	/** Constructor. */
	@JsonCreator
	public AzureDevOpsGitFilePositionDto {
		// explicit for Jackson
	}
}
