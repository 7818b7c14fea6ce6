package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The numbers of added findings, findings in changed code and removed findings of a finding delta. */
public record FindingDeltaCount(@JsonProperty("addedFindings") int addedFindings,
		@JsonProperty("findingsInChangedCode") int findingsInChangedCode,
		@JsonProperty("removedFindings") int removedFindings) {

	/** Creates the counts of the given delta. */
	public static FindingDeltaCount create(ExtendedFindingDelta delta) {
		return new FindingDeltaCount(delta.getNumberOfAddedFindings(), delta.getNumberOfFindingsInChangedCode(),
				delta.getNumberOfRemovedFindings());
	}
}
