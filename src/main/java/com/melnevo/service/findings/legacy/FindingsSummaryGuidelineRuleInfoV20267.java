package com.melnevo.service.findings.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Legacy summary for a breakdown of findings rule.
 *
 * @param ruleName             Name of the rule.
 * @param count                Number of all the findings.
 * @param countRed             Number of red findings.
 * @param numberOfEnabledChecks Number of enabled checks that produced the
 *                             findings.
 * @param numberOfAvailableChecks Number of available checks that can produce
 *                             findings for this rule.
 * @param languages            The languages that can be enabled for the checks
 *                             (e.g. Java, C#, Rust).
 */
public record FindingsSummaryGuidelineRuleInfoV20267(@JsonProperty("name") String ruleName,
													 @JsonProperty int count, @JsonProperty int countRed,
													 @JsonProperty int numberOfEnabledChecks,
													 @JsonProperty int numberOfAvailableChecks,
													 @JsonProperty Set<ELanguage> languages) {
}
