package com.melnevo.service.precommit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The limits the server enforces on pre-commit analyses, so that clients can respect them before uploading.
 *
 * @param maxFileCount          the maximum number of added or changed files per analysis
 * @param maxFileSizeBytes      the maximum size of a file in bytes (UTF-8 encoded)
 * @param minSecondsBetweenUploads the minimum time between two analyses of a user, in seconds
 */
public record PreCommitServerLimits(@JsonProperty("maxFileCount") int maxFileCount,
		@JsonProperty("maxFileSizeBytes") long maxFileSizeBytes,
		@JsonProperty("minSecondsBetweenUploads") int minSecondsBetweenUploads) {

	/** Constructor for deserialization. */
	@JsonCreator
	public PreCommitServerLimits {
		// plain record
	}
}
