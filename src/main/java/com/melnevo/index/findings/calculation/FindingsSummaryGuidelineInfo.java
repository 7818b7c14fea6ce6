/*
 * Holds one guideline's results: its name, a list of per-rule entries and a list of
 * per-rule-category entries, built by GuidelineSummaryCalculator and serialized with Jackson.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/** Contains information about a single guideline and all relevant finding ruleIds */
public class FindingsSummaryGuidelineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String guidelineName;

	@JsonProperty
	private final List<FindingsSummaryGuidelineRuleInfo> ruleInfos;

	@JsonProperty
	private final List<FindingsSummaryGuidelineRuleCategoryInfo> ruleCategoryInfos;

	/**
	 * The given lists are stored as they are, and the getters return those same list objects.
	 */
	@JsonCreator
	public FindingsSummaryGuidelineInfo(@JsonProperty String guidelineName,
			@JsonProperty List<FindingsSummaryGuidelineRuleInfo> ruleInfos,
			@JsonProperty List<FindingsSummaryGuidelineRuleCategoryInfo> ruleCategoryInfos) {
		this.guidelineName = guidelineName;
		this.ruleInfos = ruleInfos;
		this.ruleCategoryInfos = ruleCategoryInfos;
	}

	public String getGuidelineName() {
		return guidelineName;
	}

	public List<FindingsSummaryGuidelineRuleInfo> getRuleInfos() {
		return ruleInfos;
	}

	public List<FindingsSummaryGuidelineRuleCategoryInfo> getRuleCategoryInfos() {
		return ruleCategoryInfos;
	}
}
