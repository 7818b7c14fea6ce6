package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** The changes between two versions of a review agent: one entry per changed property. */
public record ReviewAgentDifference(@JsonProperty("changes") List<Change> changes) {

	/** A changed property with its old and new value (null if it did not exist). */
	public record Change(@JsonProperty("property") String property,
			@JsonProperty("oldValue") @Nullable String oldValue, @JsonProperty("newValue") @Nullable String newValue) {
	}
}
