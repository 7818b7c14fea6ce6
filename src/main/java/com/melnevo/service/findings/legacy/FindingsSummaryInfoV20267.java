package com.melnevo.service.findings.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingsSummaryCategoryInfo;

import java.util.List;

/**
 * Legacy summary of a findings list, consisting of a summary on the categories
 * and on the rules for the different guidelines.
 *
 * @param categoryInfos Summary of category breakdown of findings.
 * @param guidelineInfos List of guideline-related summaries.
 */
public record FindingsSummaryInfoV20267(@JsonProperty List<FindingsSummaryCategoryInfo> categoryInfos,
										@JsonProperty List<FindingsSummaryGuidelineInfoV20267> guidelineInfos) {
}
