/*
 * Collects the legacy minimization query parameters through JAX-RS field injection and turns them
 * into current TestMinimizationRequestOptions. The only value that is translated is the
 * prioritization strategy, mapped through ELegacyTestPrioritizationStrategy. Every other field is
 * passed on as injected, in constructor order.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.index.testimpact.TestMinimizationRequestOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** All request options for {@link LegacyTestMinimizationService#getMinimizedTests}. */
public class LegacyTestMinimizationRequestOptions {

	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * Has no default; JAX-RS injects an empty set when the parameter is not given at all.
	 */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	/**
	 * Primitive without a default, so an absent parameter means false here.
	 */
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	private boolean ensureProcessed;

	@QueryParam("query")
	@Parameter(description = "Do the minimization only for the tests specified by the query.", allowEmptyValue = true)
	private String query;

	/**
	 * Boxed Long, so an absent parameter stays null instead of becoming zero.
	 */
	@QueryParam("max-exec-time")
	@Parameter(description = "The maximum duration of the minimized test suite in milliseconds (only relevant for test suite minimization).")
	private Long maxTestSuiteRuntime;

	/**
	 * The default (.*) captures the whole uniform path, so each distinct test path becomes its own
	 * cluster ID and every cluster holds one test.
	 */
	@QueryParam("clustering-regex")
	@Parameter(description = "The regex that is used to determine the clustering of tests. The first capture group of the regex should match "
			+ "the subset of the test uniform path that represents the cluster ID. Tests with the same cluster ID are grouped and prioritized "
			+ "together. If left empty, each cluster contains exactly one test.")
	@DefaultValue("(.*)")
	private Pattern clusteringRegex;

	@QueryParam("covering-path")
	@Parameter(description = "Consider coverage within this given uniform path only.")
	private UniformPath coveringPath;

	@QueryParam("stop-at-full-coverage")
	@Parameter(description = "If true, the minimization stops adding tests once every relevant method has been covered at least once.")
	@DefaultValue("false")
	private boolean stopAtFullCoverage;

	/**
	 * Values are parsed by the legacy enum constant names, and the default keeps this field
	 * non-null after injection.
	 */
	@QueryParam("prioritization-strategy")
	@Parameter(description = "The name of the test prioritization strategy.")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ELegacyTestPrioritizationStrategy prioritizationStrategy;

	/**
	 * Call only after injection has filled the fields; the strategy conversion relies on the
	 * non-null default above.
	 */
	public TestMinimizationRequestOptions toTestMinimizationRequestOptions() {
		return new TestMinimizationRequestOptions(endCommit, partitions, ensureProcessed, query, maxTestSuiteRuntime,
				clusteringRegex, coveringPath, stopAtFullCoverage, prioritizationStrategy.toCurrentStrategy());
	}
}
