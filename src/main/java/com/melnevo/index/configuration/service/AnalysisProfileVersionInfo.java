/*
 * Serializes a possibly absent analysis profile version number as a single JSON property.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public record AnalysisProfileVersionInfo(@Nullable @JsonProperty Integer versionNumber) {

	@JsonProperty
	public @Nullable Integer versionNumber() {
		return versionNumber;
	}
}
