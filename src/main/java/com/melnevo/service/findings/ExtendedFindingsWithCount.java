package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.findings.calculation.ExcludedFindingsCount;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

/** A record keeping the extended findings with the counts of excluded findings. */
public record ExtendedFindingsWithCount(

	@JsonProperty("findings") List<ExtendedTrackedFinding> findings,

	@JsonUnwrapped ExcludedFindingsCount excludedFindingsCount) {

	/** Returns the findings of both (in order) with the sums of their counts. */
	public static ExtendedFindingsWithCount merge(ExtendedFindingsWithCount first, ExtendedFindingsWithCount second) {
		List<ExtendedTrackedFinding> findings = new ArrayList<>(first.findings);
		findings.addAll(second.findings);
		return new ExtendedFindingsWithCount(findings,
				ExcludedFindingsCount.merge(first.excludedFindingsCount, second.excludedFindingsCount));
	}
}
