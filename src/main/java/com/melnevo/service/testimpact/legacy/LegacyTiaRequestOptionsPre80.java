/*
 * Holds the test impact analysis options of the kebab-case API and turns them into current
 * TiaRequestOptions. Instances are filled either by JAX-RS injection through the no-argument
 * constructor or by the Pre57 upgrade through the full constructor. The getters expose end commit,
 * partitions and the processing flag before conversion, and the strategy is the only value mapped
 * to a new type.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Request options of the test impact analysis before 8.0. */
public class LegacyTiaRequestOptionsPre80 {

	/**
	 * The parameter names are kept in constants so that the annotations below share one spelling.
	 */
	private static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";
	private static final String INCLUDE_NON_IMPACTED = "include-non-impacted";
	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";
	private static final String ENSURE_PROCESSED = "ensure-processed";
	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";

	/**
	 * Has a default value, so this field is never null after query injection.
	 */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (exclusive).")
	private UnresolvedCommitDescriptor baselineCommit;

	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).", required = true)
	private UnresolvedCommitDescriptor endCommit;

	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	/**
	 * Parsed by legacy enum constant name; the default keeps it non-null for the conversion in
	 * toTiaRequestOptions.
	 */
	@QueryParam(PRIORITIZATION_STRATEGY)
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ELegacyTestPrioritizationStrategy prioritizationStrategy;

	@QueryParam(ENSURE_PROCESSED)
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	@QueryParam(INCLUDE_NON_IMPACTED)
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	/**
	 * No default, so an absent query parameter means false, whereas the Pre57 upgrade always
	 * passes true.
	 */
	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	/**
	 * Defaults to true; since the full constructor also sets true, only an explicit query value of
	 * false can turn it off.
	 */
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	@DefaultValue("true")
	private boolean includeAddedTests;

	/**
	 * Needed by JAX-RS for bean parameter injection, after which the fields hold query values or
	 * their defaults.
	 */
	public LegacyTiaRequestOptionsPre80() {
	}

	public LegacyTiaRequestOptionsPre80(UnresolvedCommitDescriptor baselineCommit,
			UnresolvedCommitDescriptor endCommit, Set<String> partitions,
			ELegacyTestPrioritizationStrategy prioritizationStrategy, boolean ensureProcessed,
			boolean includeNonImpactedTests, boolean includeFailedAndSkippedTests) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		// The full constructor has no argument for this flag, so upgraded Pre57 requests always
		// include added tests.
		this.includeAddedTests = true;
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	/**
	 * The partitions set is passed along with a second argument that is true exactly when the set
	 * is empty; for example, a request without any partitions parameter gives an empty set and
	 * true, while partitions=a gives {a} and false.
	 */
	public TiaRequestOptions toTiaRequestOptions() {
		return new TiaRequestOptions(baselineCommit, endCommit,
				new TiaPartitionsQueryParams(partitions, partitions.isEmpty()), prioritizationStrategy.toCurrentStrategy(),
				ensureProcessed, new TiaTestFilterQueryParams(includeNonImpactedTests, includeFailedAndSkippedTests,
				includeAddedTests),
				null,
				UniformPath.codeRoot() /* legacy requests always cover the whole codebase */);
	}
}
