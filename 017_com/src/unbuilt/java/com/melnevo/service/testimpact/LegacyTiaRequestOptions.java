package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.strategies.ETestPrioritizationStrategy;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Query parameters for calculating impacted tests. */
public class LegacyTiaRequestOptions {

	/** The baseline commit (inclusive). */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (inclusive). This parameter can be used to " +
			"pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or " +
			"\"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch," +
			" followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the" +
			" immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the " +
			"parent of the immediate parent and so on. In merge commits, the parent resolution considers only the " +
			"first parent. A parameter value that uses all features would be \"master:1601637680000p1\"")
	private UnresolvedCommitDescriptor baselineCommit;

	/** The end commit (inclusive). */
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to " +
			"pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or " +
			"\"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch," +
			" followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the" +
			" immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the " +
			"parent of the immediate parent and so on. In merge commits, the parent resolution considers only the " +
			"first parent. A parameter value that uses all features would be \"master:1601637680000p1\"",
			required = true)
	private UnresolvedCommitDescriptor endCommit;

	/** The partitions to consider for test gap analysis. */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to " +
			"consider.")
	private Set<String> partitions;

	/**
	 * The name of the {@link ITestPrioritization} that should determine the order in which the tests should be
	 * returned.
	 */
	@QueryParam("prioritizationStrategy")
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/**
	 * Whether the request should fail with '412 PRECONDITION FAILED' if the end commit has not been processed yet.
	 */
	@QueryParam("ensureProcessed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' " +
			"if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	/**
	 * Whether non-impacted tests should also be returned (and prioritized) after the impacted tests.
	 */
	@QueryParam("includeNonImpacted")
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	/**
	 * Converts the legacy options to the new {@link TiaRequestOptions}.
	 */
	public TiaRequestOptions toTiaRequestOptions() {
		// Failed and skipped tests are always included for legacy requests
		return new TiaRequestOptions(baselineCommit, endCommit, partitions, prioritizationStrategy, ensureProcessed, includeNonImpactedTests, true);
	}
}
