/*
 * Pairs a partition with its test execution result as an immutable value that Jackson writes as
 * the JSON fields partition and result.
 */
package com.melnevo.service.requirements_tracing;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
@SuppressWarnings("unused")
class PartitionAndTestExecutionResult {

	@JsonProperty("partition")
	private final String partition;

	@JsonProperty("result")
	private final ETestExecutionResult result;

	/**
	 * Stores both arguments as given, without null checks, so either field can hold null.
	 */
	public PartitionAndTestExecutionResult(String partition, ETestExecutionResult result) {
		this.partition = partition;
		this.result = result;
	}
}
