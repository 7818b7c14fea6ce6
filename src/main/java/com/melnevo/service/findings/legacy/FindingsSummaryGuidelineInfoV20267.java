package com.melnevo.service.findings.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Legacy summary of guideline-related findings.
 *
 * @param guidelineName The Name of the guideline.
 * @param ruleInfos Summary of guideline-rule breakdown of findings.
 * @param ruleCategoryInfos Summary of guideline-rule-category breakdown of
 *        findings.
 */
public record FindingsSummaryGuidelineInfoV20267(@JsonProperty String guidelineName,
												 @JsonProperty List<FindingsSummaryGuidelineRuleInfoV20267> ruleInfos,
												 @JsonProperty
												 List<FindingsSummaryGuidelineRuleInfoV20267> ruleCategoryInfos) {
}
