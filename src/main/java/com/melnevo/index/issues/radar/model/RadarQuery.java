package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A query saved in Radar, whose criteria select the problems that a connector imports.
 *
 * @param id       the query's ID
 * @param name     the query's name
 * @param criteria the query criteria in the form that Radar's problem search accepts
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RadarQuery(@JsonProperty long id, @JsonProperty String name,
		@JsonProperty("query") Map<String, Object> criteria) {
}
