/*
 * Carries six lists as one JSON object for Jackson: rules, rulesets, quality indicators, analysis
 * groups and two lists of option descriptors. The annotated constructor is the entry point for
 * callers in the package and for deserialization. The private four-list constructor delegates to
 * it and, in this class, is only used by the empty factory. The fields are public and final, so
 * their references cannot change after construction.
 */
package com.melnevo.service.rules;

import com.melnevo.index.configuration.tools.Rule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.core.ruleset.RulesetInfo;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Container object for rules, rulesets and analysis groups with their metrics and rules
 */
class RulesContainer {

	/**
	 * Unlike the other four lists, rules and rulesets carry no non-null annotation, so null is not
	 * excluded for them.
	 */
	@JsonProperty
	public final List<Rule> rules;

	@JsonProperty
	public final List<RulesetInfo> rulesets;

	@JsonProperty
	public final @NonNull List<QualityIndicatorInfo> qualityIndicators;

	@JsonProperty
	public final @NonNull List<AnalysisGroupInfo> analysisGroups;

	@JsonProperty
	public final @NonNull List<ConfigOptionDescriptorBase> analysisProfileOptions;

	@JsonProperty
	public final @NonNull List<ConfigOptionDescriptorBase> qualityIndicatorOptions;

	/**
	 * Jackson builds instances from JSON through this constructor. Each list is stored by
	 * reference as passed, so later changes to a caller's list show through this container.
	 */
	@JsonCreator
	RulesContainer(
			@JsonProperty List<Rule> rules,
			@JsonProperty List<RulesetInfo> rulesets,
			@JsonProperty @NonNull List<QualityIndicatorInfo> qualityIndicators,
			@JsonProperty @NonNull List<AnalysisGroupInfo> analysisGroups,
			@JsonProperty @NonNull List<ConfigOptionDescriptorBase> analysisProfileOptions,
			@JsonProperty @NonNull List<ConfigOptionDescriptorBase> qualityIndicatorOptions
	) {
		this.rules = rules;
		this.rulesets = rulesets;
		this.qualityIndicators = qualityIndicators;
		this.analysisGroups = analysisGroups;
		this.analysisProfileOptions = analysisProfileOptions;
		this.qualityIndicatorOptions = qualityIndicatorOptions;
	}

	private RulesContainer(
			List<Rule> rules,
			List<RulesetInfo> rulesets,
			List<QualityIndicatorInfo> qualityIndicators,
			List<AnalysisGroupInfo> analysisGroups
	) {
		// Containers made this way always have empty profile and indicator option lists.
		this(rules, rulesets, qualityIndicators, analysisGroups, Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Every list is an immutable empty list, so adding to this container's lists throws.
	 */
	static RulesContainer emptyContainer() {
		return new RulesContainer(
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList()
		);
	}
}
