/*
 * Guideline rule entry that reads and writes its rule name under the JSON property "name".
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/** Information about a finding rule */
public class FindingsSummaryGuidelineRuleInfo extends FindingsSummaryGuidelineRuleInfoBase {

	/**
	 * NAME_PROPERTY binds ruleName to "name", so the JSON key matches the field name in the base
	 * class.
	 */
	@JsonCreator
	public FindingsSummaryGuidelineRuleInfo(@JsonProperty(NAME_PROPERTY) String ruleName,
			@JsonProperty int count,
			@JsonProperty int countRed,
			@JsonProperty int numberOfEnabledChecks,
			@JsonProperty Set<ELanguage> languages) {
		super(ruleName, count, countRed, numberOfEnabledChecks, languages);
	}
}
