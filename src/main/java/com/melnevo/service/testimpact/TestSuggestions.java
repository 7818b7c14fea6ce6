/*
 * JSON payload of test suggestions: whether testwise coverage exists, the commit, the ranked
 * impacted tests, and optional savings. The savings compare the count and runtime of impacted
 * tests with those of all tests.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

public record TestSuggestions(@JsonProperty boolean hasTestwiseCoverage,
							  @JsonProperty CommitDescriptor commit,
							  @JsonProperty List<ImpactedTest> impactedTests,
							  @JsonProperty @Nullable TestSuggestionSavings savings) {

	/**
	 * One suggested test: its rank, its partition and path, an optional duration, why it was
	 * selected, and how many methods it additionally covers.
	 */
	public record ImpactedTest(@JsonProperty Integer rank, @JsonProperty String partition,
							   @JsonProperty UniformPath uniformPath, @JsonProperty @Nullable Long durationInMs,
							   @JsonProperty ETestSelectionReason selectionReason,
							   @JsonProperty int numberOfAdditionallyCoveredMethods) {
	}

	public record TestSuggestionSavings(@JsonProperty int impactedTestsCount, @JsonProperty int allTestsCount,
										@JsonProperty long impactedTestsRuntimeInMs,
										@JsonProperty long allTestsTotalRuntimeInMs) {
	}

}
