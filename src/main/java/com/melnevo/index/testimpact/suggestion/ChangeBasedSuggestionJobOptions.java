/*
 * Options for a change-based suggestion job: a risk definition bound from its own query
 * parameters, the test query to select from, a coverage flag, and an issue-state timestamp that is
 * pinned at most once after creation. The public constructor demands the risk definition and test
 * query, whereas the no-argument one leaves them null for deserialization or query binding.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public final class ChangeBasedSuggestionJobOptions extends TestSuggestionJobBase {

	private static final long serialVersionUID = 1;

	@BeanParam
	@JsonProperty
	private RisksDefinition risksDefinition;
	
	@JsonProperty
	@QueryParam("test-query")
	@Parameter(description = "The tests to select from.", required = true)
	private String testQuery;

	@JsonProperty
	@QueryParam("only-with-coverage")
	@Parameter(description = "If true, only tests with recorded test coverage are considered.")
	boolean onlyWithCoverage;

	/**
	 * Pinned issue-store state timestamp for issue-aware selection. Can only be set once.
	 */
	@JsonProperty
	private @Nullable Long issueStateTimestamp;

	/**
	 * For deserialization.
	 */
	public ChangeBasedSuggestionJobOptions() {
	}

	public ChangeBasedSuggestionJobOptions(RisksDefinition risksDefinition, String testQuery, boolean onlyWithCoverage) {
		// Fails fast on null, so instances built through this constructor always carry both
		// values.
		CCSMAssert.isNotNull(risksDefinition);
		CCSMAssert.isNotNull(testQuery);
		this.risksDefinition = risksDefinition;
		this.testQuery = testQuery;
		this.onlyWithCoverage = onlyWithCoverage;
	}

	public String getTestQuery() {
		return testQuery;
	}

	public RisksDefinition getRisksDefinition() {
		return risksDefinition;
	}

	public boolean isOnlyWithCoverage() {
		return onlyWithCoverage;
	}

	/** Pinned issue-store state timestamp, or {@code null} if not pinned. */
	public @Nullable Long getIssueStateTimestamp() {
		return issueStateTimestamp;
	}

	/**
	 * Takes a primitive long, so once pinned the timestamp cannot be reset to null; a second call,
	 * or a call after JSON already supplied a value, fails the assertion.
	 */
	public void setIssueStateTimestamp(long issueStateTimestamp) {
		CCSMAssert.isTrue(this.issueStateTimestamp == null,
				"The issue state of a job is pinned once. A second one would change which issues a finished job's "
						+ "results select.");
		this.issueStateTimestamp = issueStateTimestamp;
	}
}
