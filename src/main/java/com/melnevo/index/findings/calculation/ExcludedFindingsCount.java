package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The numbers of findings of a result that are not excluded, and of those that are excluded (tolerated or false
 * positive, approved or pending), before filtering by the exclusion.
 */
public record ExcludedFindingsCount(@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
		@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
		@JsonProperty("falsePositivesCount") int falsePositivesCount,
		@JsonProperty("pendingToleratedFindingsCount") int pendingToleratedFindingsCount,
		@JsonProperty("pendingFalsePositivesCount") int pendingFalsePositivesCount) {

	/** All counts zero. */
	public static final ExcludedFindingsCount EMPTY = new ExcludedFindingsCount(0, 0, 0, 0, 0);

	/** Returns the sums of the counts of both. */
	public static ExcludedFindingsCount merge(ExcludedFindingsCount first, ExcludedFindingsCount second) {
		return new ExcludedFindingsCount(first.nonBlacklistedFindingsCount + second.nonBlacklistedFindingsCount,
				first.toleratedFindingsCount + second.toleratedFindingsCount,
				first.falsePositivesCount + second.falsePositivesCount,
				first.pendingToleratedFindingsCount + second.pendingToleratedFindingsCount,
				first.pendingFalsePositivesCount + second.pendingFalsePositivesCount);
	}
}
