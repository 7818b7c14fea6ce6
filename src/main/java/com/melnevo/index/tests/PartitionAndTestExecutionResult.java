package com.melnevo.index.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** Represents a test uniform path, partition and result of a test execution. */
public record PartitionAndTestExecutionResult(@JsonProperty String partition,
											  @JsonProperty String testExecutionUniformPath,
											  @JsonProperty ETestExecutionResult result) {

	/**
	 * Jackson builds the record through this canonical constructor from the properties named after
	 * its components.
	 */
	@JsonCreator
	public PartitionAndTestExecutionResult {
	}
}
