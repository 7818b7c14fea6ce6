package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Reference to a related problem including description of their relation to the current problem. */
public record RadarRelatedProblem(
		@JsonProperty
		RadarProblemReference problem,
		@JsonProperty
		String relationType
) {
}
