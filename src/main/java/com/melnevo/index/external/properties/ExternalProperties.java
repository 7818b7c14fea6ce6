/*
 * Jackson-mapped record holding an optional due date and a free-form string-to-string property
 * map.
 */
package com.melnevo.index.external.properties;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Holds external properties of things like findings
 */
public record ExternalProperties(@JsonProperty @Nullable Long dueDate,
								 @JsonProperty Map<String, String> genericProperties) {
	/**
	 * Returns null when no due date was given, so callers must check before unboxing.
	 */
	@JsonProperty
	public @Nullable Long dueDate() {
		return dueDate;
	}

	@JsonProperty
	public Map<String, String> genericProperties() {
		return genericProperties;
	}
}
