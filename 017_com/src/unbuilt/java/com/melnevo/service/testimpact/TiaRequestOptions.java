package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.strategies.ETestPrioritizationStrategy;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Generic test impact analysis request options used by all /test-impact endpoints.
 */
public class TiaRequestOptions {

	/** Parameter name of added tests flag. */
	public static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";

	/** Parameter name of non-impacted tests flag. */
	public static final String INCLUDE_NON_IMPACTED = "include-non-impacted";

	/**
	 * These names are used only in the query parameter annotations below, so renaming one changes
	 * the public request parameter name that clients send.
	 */
	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";
	private static final String ENSURE_PROCESSED = "ensure-processed";
	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";


	/** The baseline commit (exclusive). */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (exclusive). This parameter can be used to " +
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
	@QueryParam(PRIORITIZATION_STRATEGY)
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	/**
	 * Whether the request should fail with '412 PRECONDITION FAILED' if the end commit has not been processed yet.
	 */
	@QueryParam(ENSURE_PROCESSED)
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' " +
			"if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	/**
	 * Whether non-impacted tests should also be returned (and prioritized) after the impacted tests.
	 */
	@QueryParam(INCLUDE_NON_IMPACTED)
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	/**
	 * Whether failed and skipped tests should be appended and prioritized before the impacted tests. Note that this is
	 * not strictly necessary to get a list of all tests. For this purpose, use the {@link #includeNonImpactedTests}
	 * instead. This flag should be used to ensure that failed and otherwise skipped tests are prioritized.
	 */
	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	/**
	 * Whether tests for which there is no coverage yet should also be returned (and prioritized).
	 */
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	@DefaultValue("true")
	private boolean includeAddedTests;

	/**
	 * Instantiates a new request options object.
	 */
	public TiaRequestOptions() {
		// Empty constructor so the parameters can be instantiated. Don't assign default values here.
	}

	/** Full constructor. */
	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit,
							 Set<String> partitions, ETestPrioritizationStrategy prioritizationStrategy,
							 boolean ensureProcessed, boolean includeNonImpactedTests,
							 boolean includeFailedAndSkippedTests) {
		// Assigns the values as given, with no null checks or defaults; a null endCommit or
		// prioritizationStrategy passes straight through to the getters.
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		// This is not a constructor argument; it mirrors the include-added-tests query default of
		// true, so every options object built here, including converted legacy requests, always
		// includes added tests.
		this.includeAddedTests = true;
	}

	/** Getter for {@link TiaRequestOptions#baselineCommit}. */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		// The query default "1" applies only when the container fills this object from a request;
		// objects built with the full constructor hold whatever value was passed in.
		return baselineCommit;
	}

	/** Getter for {@link TiaRequestOptions#endCommit}. */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** Getter for {@link TiaRequestOptions#partitions}. */
	public Set<String> getPartitions() {
		// Null or empty when the partitions parameter is not given; the caller decides what no
		// partitions means.
		return partitions;
	}

	/** Getter for {@link TiaRequestOptions#prioritizationStrategy}. */
	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		// Falls back to ADDITIONAL_COVERAGE_PER_TIME only for container-filled requests; the full
		// constructor may leave it null.
		return prioritizationStrategy;
	}

	/** Getter for {@link TiaRequestOptions#ensureProcessed}. */
	public boolean isEnsureProcessed() {
		// Defaults to true for requests, so a request for an end commit that has not been
		// processed yet fails with 412 unless the caller sets ensure-processed to false.
		return ensureProcessed;
	}

	/** Getter for {@link TiaRequestOptions#includeNonImpactedTests}. */
	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	/** Getter for {@link TiaRequestOptions#includeFailedAndSkippedTests}. */
	public boolean isIncludeFailedAndSkippedTests() {
		// For container-filled requests this is false unless the parameter is given, since no
		// default value is declared; legacy requests always set it to true.
		return includeFailedAndSkippedTests;
	}

	/** Getter for {@link TiaRequestOptions#includeAddedTests}. */
	public boolean isIncludeAddedTests() {
		return includeAddedTests;
	}

}
