package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes a source of coverage of a test gap analysis (a coverage partition or a cross-annotation project): the
 * timestamps and commit messages of its first and last upload in the analyzed time frame.
 */
public record CoverageSourceInfo(@JsonProperty("partition") String partition,
		@JsonProperty("firstTimestamp") long firstTimestamp, @JsonProperty("lastTimestamp") long lastTimestamp,
		@JsonProperty("isCrossAnnotationProject") boolean isCrossAnnotationProject,
		@JsonProperty("firstMessage") String firstMessage, @JsonProperty("lastMessage") String lastMessage) {

	/** Constructor. */
	@JsonCreator
	public CoverageSourceInfo {
		// all components are kept as given
	}
}
