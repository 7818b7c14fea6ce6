/*
 * Holds three independent flags that choose which extra tests are added around the impacted ones,
 * bound from query parameters or JSON; all are primitive, so each is false unless set.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Options defining which other interesting tests TIA should add to the impacted tests.
 */
public class TiaTestFilterQueryParams {

	/**
	 * These are the query names only; in JSON the flags appear under their field names, for
	 * example includeNonImpactedTests for include-non-impacted.
	 */
	public static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";
	public static final String INCLUDE_NON_IMPACTED = "include-non-impacted";

	/**
	 * Kept private, unlike the other two names, so other code cannot refer to this query name
	 * through the class.
	 */
	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";

	@JsonProperty
	@QueryParam(INCLUDE_NON_IMPACTED)
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests.")
	private boolean includeNonImpactedTests;

	@JsonProperty
	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	@JsonProperty
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	private boolean includeAddedTests;

	public TiaTestFilterQueryParams() {
	}

	/**
	 * Argument order follows the field order: non-impacted, failed-and-skipped, added.
	 */
	public TiaTestFilterQueryParams(boolean includeNonImpactedTests, boolean includeFailedAndSkippedTests,
									boolean includeAddedTests) {
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		this.includeAddedTests = includeAddedTests;
	}

	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	public boolean isIncludeFailedAndSkippedTests() {
		return includeFailedAndSkippedTests;
	}

	public boolean isIncludeAddedTests() {
		return includeAddedTests;
	}
}
