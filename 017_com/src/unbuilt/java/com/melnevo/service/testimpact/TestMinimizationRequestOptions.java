package com.melnevo.service.testimpact;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Holds the query parameters which are required for the {@link TestMinimizationService}.
 */
public class TestMinimizationRequestOptions extends TiaRequestOptions {

	/** Pattern for the tests that should be minimized. */
	@QueryParam("query")
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	/** The maximum runtime of the minimized suite. */
	@QueryParam("max-exec-time")
	@Parameter(description = "The maximum duration of the minimized test suite (only relevant for test suite minimization)")
	private long maxTestSuiteRuntime;


	/** The optional clustering regex. */
	@QueryParam("clustering-regex")
	@Parameter(description = "The regex that is used to determine the clustering of tests. If left empty, minimization " +
			"will happen per test.")
	private String clusteringRegex;

	/** Getter for {@link TestMinimizationRequestOptions#maxTestSuiteRuntime}. */
	public long getMaxTestSuiteRuntime() {
		// Zero when the max-exec-time parameter is absent, because the field is a primitive with
		// no default value.
		return maxTestSuiteRuntime;
	}

	/** Getter for {@link TestMinimizationRequestOptions#clusteringRegex}. */
	public String getClusteringRegex() {
		// Null when clustering-regex is not given; by the parameter description an empty value
		// means minimization per test.
		return clusteringRegex;
	}

	/** Getter for {@link TestMinimizationRequestOptions#query}. */
	public String getQuery() {
		// May be null or empty, since the parameter allows an empty value.
		return query;
	}
}
