package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The number of available checks per guideline item (rule or rule category).
 *
 * @param countsPerRule         Number of available checks per rule.
 * @param countsPerRuleCategory Number of available checks per category.
 */
public record GuidelineAvailableCheckCounts(@JsonProperty Map<String, Integer> countsPerRule,
											@JsonProperty Map<String, Integer> countsPerRuleCategory) {


	@JsonProperty
	@Override
	public Map<String, Integer> countsPerRule() {
		return countsPerRule;
	}

	@JsonProperty
	@Override
	public Map<String, Integer> countsPerRuleCategory() {
		return countsPerRuleCategory;
	}
}
