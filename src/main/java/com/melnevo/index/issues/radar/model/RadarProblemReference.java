package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/** Wrapper class to reference a Radar problem by its id */
@NullMarked
public record RadarProblemReference(@JsonProperty(required = true) long id) {
	/**
	 * Matches the text form of RadarProblem ids, so references can be compared with problems by
	 * string.
	 */
	public String getIdString() {
		return String.valueOf(id);
	}
}
