/*
 * Converts a current findings summary into the legacy schema, keeping guideline order. Category
 * infos pass through unchanged. Each guideline is rebuilt so that every rule and rule category
 * also carries a count of available checks. That count comes from a counter keyed by rule id. The
 * rule id is reached by matching each rule's name to the full description of the rules the
 * guideline mapping lists for that guideline.
 */
package com.melnevo.service.findings.legacy;

import com.melnevo.index.findings.calculation.FindingsSummaryGuidelineInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryGuidelineRuleCategoryInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryGuidelineRuleInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryGuidelineRuleInfoBase;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Maps the current summary output objects to the legacy 20267 output format.
 */
final class FindingsSummaryMapperV20267 {

	/**
	 * Throws even when the constructor is reached by reflection, so the class is used only through
	 * its static methods.
	 */
	private FindingsSummaryMapperV20267() {
		throw new UtilsInstantiationNotSupportedException();
	}

	static FindingsSummaryInfoV20267 toLegacySummary(
			FindingsSummaryInfo summary,
			CounterSet<String> availableChecksPerRuleId) {
		List<FindingsSummaryGuidelineInfoV20267> guidelineInfos = new ArrayList<>();
		for (FindingsSummaryGuidelineInfo guidelineInfo : summary.getGuidelineInfos()) {
			guidelineInfos.add(toLegacyGuidelineInfo(guidelineInfo, availableChecksPerRuleId));
		}
		return new FindingsSummaryInfoV20267(summary.getCategoryInfos(), guidelineInfos);
	}

	private static FindingsSummaryGuidelineInfoV20267 toLegacyGuidelineInfo(
			FindingsSummaryGuidelineInfo guidelineInfo,
			CounterSet<String> availableChecksPerRuleId) {
		// Current rule infos are known only by name, which is matched against
		// `getFullDescription`. These two maps link that text to the available-check count and to
		// the category. If two rules share a description, the later one overwrites the earlier.
		Map<String, Integer> availableChecksPerRuleDescription = new HashMap<>();
		Map<String, String> categoryPerRuleDescription = new HashMap<>();
		for (RulesetInfo rule : GuidelineMapping.getInstance().getRuleNames(guidelineInfo.getGuidelineName())) {
			availableChecksPerRuleDescription.put(rule.getFullDescription(), availableChecksPerRuleId.getValue(rule.ruleId));
			categoryPerRuleDescription.put(rule.getFullDescription(), rule.ruleCategory);
		}

		List<FindingsSummaryGuidelineRuleInfoV20267> ruleInfos = new ArrayList<>();
		CounterSet<String> availableChecksPerCategory = new CounterSet<>();
		for (FindingsSummaryGuidelineRuleInfo ruleInfo : guidelineInfo.getRuleInfos()) {
			// A rule whose name matches no description gets 0 available checks, and its zero is
			// added under the empty category key.
			int availableChecks = availableChecksPerRuleDescription.getOrDefault(ruleInfo.getName(), 0);
			ruleInfos.add(toLegacyRuleInfo(ruleInfo, availableChecks));
			// Category totals add up only the rules present in the guideline's rule infos. For
			// example, rules with 3 and 2 available checks in category X give X a total of 5.
			availableChecksPerCategory.inc(categoryPerRuleDescription.getOrDefault(ruleInfo.getName(), ""), availableChecks);
		}

		List<FindingsSummaryGuidelineRuleInfoV20267> ruleCategoryInfos = new ArrayList<>();
		for (FindingsSummaryGuidelineRuleCategoryInfo categoryInfo : guidelineInfo.getRuleCategoryInfos()) {
			ruleCategoryInfos.add(toLegacyRuleInfo(categoryInfo, availableChecksPerCategory.getValue(categoryInfo.getName())));
		}

		return new FindingsSummaryGuidelineInfoV20267(guidelineInfo.getGuidelineName(), ruleInfos, ruleCategoryInfos);
	}

	/**
	 * Works for both rules and categories through their shared base type, and only the
	 * available-check count comes from outside the info.
	 */
	private static FindingsSummaryGuidelineRuleInfoV20267 toLegacyRuleInfo(FindingsSummaryGuidelineRuleInfoBase info,
			int availableChecks) {
		return new FindingsSummaryGuidelineRuleInfoV20267(info.getName(), info.getCount(), info.getCountRed(),
				info.getNumberOfEnabledChecks(), availableChecks, info.getLanguage());
	}
}
