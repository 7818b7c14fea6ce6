/*
 * Top-level result of a findings summary, pairing the sorted category entries with the guideline
 * entries, and can be serialized with Jackson or Java serialization.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/** Contains summary information about a number of TrackedFindings and Guidelines */
public class FindingsSummaryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final List<FindingsSummaryCategoryInfo> categoryInfos;
	@JsonProperty
	private final List<FindingsSummaryGuidelineInfo> guidelineInfos;

	/**
	 * Both lists are kept as passed; FindingsSummaryCalculator builds them fresh for each summary.
	 */
	@JsonCreator
	public FindingsSummaryInfo(@JsonProperty List<FindingsSummaryCategoryInfo> categoryInfos,
			@JsonProperty List<FindingsSummaryGuidelineInfo> guidelineInfos) {
		this.categoryInfos = categoryInfos;
		this.guidelineInfos = guidelineInfos;
	}

	public List<FindingsSummaryCategoryInfo> getCategoryInfos() {
		return categoryInfos;
	}

	public List<FindingsSummaryGuidelineInfo> getGuidelineInfos() {
		return guidelineInfos;
	}

}
