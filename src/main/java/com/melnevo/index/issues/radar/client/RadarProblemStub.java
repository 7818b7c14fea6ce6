/*
 * Request body for creating a problem; componentId is serialized under the JSON name componentID.
 */
package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public record RadarProblemStub(
		@JsonProperty ERadarProblemClassification classification,
		@JsonProperty("componentID") long componentId,
		@JsonProperty String title,
		@JsonProperty String description
) {
}
