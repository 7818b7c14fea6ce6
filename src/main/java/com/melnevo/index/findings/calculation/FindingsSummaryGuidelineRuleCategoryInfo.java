/*
 * Marks a guideline entry as a rule category rather than a single rule; all data and JSON mapping
 * come from the base class.
 */
package com.melnevo.index.findings.calculation;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** Information about a finding rule category */
public class FindingsSummaryGuidelineRuleCategoryInfo extends FindingsSummaryGuidelineRuleInfoBase {

	/**
	 * Passes every value unchanged to the base constructor, where the name becomes the JSON
	 * property "name".
	 */
	public FindingsSummaryGuidelineRuleCategoryInfo(String ruleName, int count, int countRed,
			int numberOfEnabledChecks, Set<ELanguage> ruleLanguages) {
		super(ruleName, count, countRed, numberOfEnabledChecks, ruleLanguages);
	}

}
