/*
 * Documents one analysis group as JSON: its metrics and rule identifiers, plus the name and
 * options kept by RulesCategoryBase. isEmpty lets callers spot a group with no content.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Categorizes metrics/rules into an analysis group.
 */
class AnalysisGroupInfo extends RulesCategoryBase {

	@JsonProperty
	private @NonNull List<Metric> metrics;

	@JsonProperty
	private @NonNull List<String> rules;

	@JsonCreator
	AnalysisGroupInfo(@JsonProperty @NonNull String name, @JsonProperty @NonNull List<Metric> metrics,
					  @JsonProperty @NonNull List<String> rules,
					  @JsonProperty @NonNull List<ConfigOptionDescriptorBase> options) {
		super(name, options);
		this.metrics = metrics;
		this.rules = rules;
	}

	/**
	 * True only when metrics, rules and the inherited options are all empty; all three lists are
	 * declared non-null and are not null-checked.
	 */
	boolean isEmpty() {
		return metrics.isEmpty() && rules.isEmpty() && options.isEmpty();
	}

	@NonNull
	List<String> getRules() {
		return rules;
	}

	@NonNull
	List<Metric> getMetrics() {
		return metrics;
	}
}
