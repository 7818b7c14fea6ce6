/*
 * Accepts the camelCase query parameters of the oldest test impact API and upgrades them to
 * LegacyTiaRequestOptionsPre80. That class then converts to current TiaRequestOptions, so reaching
 * the current model takes two steps.
 */
package com.melnevo.service.testimpact.legacy;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Request options of the test impact analysis before 5.7. */
public class LegacyTiaRequestOptionsPre57 {

	/**
	 * Has a default value, so the descriptor is never null after injection.
	 */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (inclusive).")
	private UnresolvedCommitDescriptor baselineCommit;

	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive).", required = true)
	private UnresolvedCommitDescriptor endCommit;

	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	@QueryParam("prioritizationStrategy")
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ELegacyTestPrioritizationStrategy prioritizationStrategy;

	/**
	 * Defaults to true, so callers must pass false explicitly to accept data from unprocessed
	 * commits.
	 */
	@QueryParam("ensureProcessed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	/**
	 * Primitive without a default, so an absent parameter means false.
	 */
	@QueryParam("includeNonImpacted")
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	public LegacyTiaRequestOptionsPre80 toTiaRequestOptions() {
		// The final true turns on failed and skipped tests, which this API has no parameter for,
		// and the Pre80 constructor also forces added tests on.
		return new LegacyTiaRequestOptionsPre80(baselineCommit, endCommit, partitions, prioritizationStrategy,
				ensureProcessed, includeNonImpactedTests, true);
	}
}
