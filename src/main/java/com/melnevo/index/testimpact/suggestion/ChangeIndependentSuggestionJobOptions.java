/*
 * Mutable options for a change-independent suggestion job, filled from query parameters or JSON
 * and then adjustable through setters. Eligibility is described by the test query and the coverage
 * flag, while an explicit test set has no query parameter, so it arrives only through JSON or
 * setTests.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public final class ChangeIndependentSuggestionJobOptions extends TestSuggestionJobBase {

	private static final long serialVersionUID = 1;

	/**
	 * Uses the same covering-path query name as TiaRequestOptions.
	 */
	@QueryParam("covering-path")
	@JsonProperty
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	@QueryParam("test-query")
	@JsonProperty
	@Parameter(description = "Test-implementation query defining the eligible test set. Empty = all tests.",
			required = true, allowEmptyValue = true)
	private String testQuery;

	/**
	 * Primitive, so it is false when neither the query nor JSON sets it.
	 */
	@QueryParam("only-with-coverage")
	@JsonProperty
	@Parameter(description = "If true, only consider tests for which testwise coverage exists.")
	private boolean onlyWithCoverage;

	/**
	 * Optional explicit set of tests to select from, or {@code null} if not given.
	 */
	@JsonProperty
	private @Nullable Set<PartitionAndPath> tests;

	/**
	 * Stores the given set as is; null means no explicit set was given.
	 */
	public void setTests(@Nullable Set<PartitionAndPath> tests) {
		this.tests = tests;
	}

	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/** Empty string means: all tests eligible (no structure filter). */
	public String getTestQuery() {
		return testQuery;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

	public boolean isOnlyWithCoverage() {
		return onlyWithCoverage;
	}

	public void setOnlyWithCoverage(boolean onlyWithCoverage) {
		this.onlyWithCoverage = onlyWithCoverage;
	}

	public @Nullable Set<PartitionAndPath> getTests() {
		return tests;
	}

}
