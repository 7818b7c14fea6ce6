package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A record class that contains the information to represent a decision probe. */
public record DecisionProbeConfigurationDTO (
	@JsonProperty boolean decisionValue,
	@JsonProperty int executionCount,
	@JsonProperty String description
) {
	/**
	 * The compact canonical constructor adds no checks, so every field value from the JSON is
	 * accepted unchanged, including a null description.
	 */
	@JsonCreator // tells jackson that this is the constructor to use
	public DecisionProbeConfigurationDTO {}
}
