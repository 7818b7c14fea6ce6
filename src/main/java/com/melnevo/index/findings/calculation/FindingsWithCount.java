package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A list of findings together with the numbers of non-excluded, tolerated and false positive findings. */
public class FindingsWithCount {

	@JsonProperty("findings")
	private final List<TrackedFinding> findings;

	@JsonProperty("nonBlacklistedFindingsCount")
	private final int nonBlacklistedFindingsCount;

	@JsonProperty("toleratedFindingsCount")
	private final int toleratedFindingsCount;

	@JsonProperty("falsePositivesCount")
	private final int falsePositivesCount;

	/** Constructor. */
	@JsonCreator
	public FindingsWithCount(@JsonProperty("findings") List<? extends TrackedFinding> findings,
			@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
			@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
			@JsonProperty("falsePositivesCount") int falsePositivesCount) {
		this.findings = new ArrayList<>(findings);
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	/** Returns the findings. */
	public List<TrackedFinding> getFindings() {
		return findings;
	}

	/** Returns the number of findings that are not excluded. */
	public int getNonBlacklistedFindingsCount() {
		return nonBlacklistedFindingsCount;
	}

	/** Returns the number of tolerated findings. */
	public int getToleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	/** Returns the number of findings flagged as false positive. */
	public int getFalsePositivesCount() {
		return falsePositivesCount;
	}
}
