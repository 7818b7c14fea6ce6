/*
 * Pairs a violation with an optional due date and a string property map; @JsonUnwrapped puts the
 * violation's fields directly into the same JSON object as dueDate and properties.
 */
package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A {@link CompositionViolation} combined with a calculated due date and properties.
 */
public record ViolationWithProperties(@JsonUnwrapped CompositionViolation violation, @JsonProperty @Nullable Long dueDate,
	@JsonProperty Map<String, String> properties) {

	@JsonUnwrapped
	public CompositionViolation violation() {
		return this.violation;
	}

	@JsonProperty
	public @Nullable Long dueDate() {
		return this.dueDate;
	}

	@JsonProperty
	public Map<String, String> properties() {
		return this.properties;
	}
}
