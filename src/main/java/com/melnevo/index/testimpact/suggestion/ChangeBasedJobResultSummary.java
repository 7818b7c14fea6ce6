/*
 * An immutable record of the counts and flags produced by a change-based test selection job,
 * exposed as an ITestSuggestionJobResultSummary and mapped to JSON under its component names.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Summary of the result metrics of a change-based (selective-run) job.
 */
@IndexValueClass
public record ChangeBasedJobResultSummary(@JsonProperty int selectedCoveringTestExecutions,
										  @JsonProperty int selectedRelatedTestImplementations,
										  @JsonProperty int selectedRelatedTestImplementationsWithoutCovering,
										  @JsonProperty long maxDurationToRunCoveringInMs,
										  @JsonProperty boolean testwiseCoverageAvailable)
		implements ITestSuggestionJobResultSummary {

	@JsonProperty
	public int selectedCoveringTestExecutions() {
		return selectedCoveringTestExecutions;
	}

	@JsonProperty
	public int selectedRelatedTestImplementations() {
		return selectedRelatedTestImplementations;
	}

	@JsonProperty
	public int selectedRelatedTestImplementationsWithoutCovering() {
		return selectedRelatedTestImplementationsWithoutCovering;
	}

	@JsonProperty
	public long maxDurationToRunCoveringInMs() {
		return maxDurationToRunCoveringInMs;
	}

	@JsonProperty
	public boolean testwiseCoverageAvailable() {
		return testwiseCoverageAvailable;
	}
}
