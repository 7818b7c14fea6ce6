/*
 * Documents a quality indicator as JSON: the name and options inherited from RulesCategoryBase,
 * plus the analysis groups it covers, given as strings.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Information about a quality indicator.
 */
class QualityIndicatorInfo extends RulesCategoryBase {

	@JsonProperty
	@NonNull
	List<String> analysisGroups;

	@JsonCreator
	QualityIndicatorInfo(
			@JsonProperty @NonNull String name,
			@JsonProperty @NonNull List<ConfigOptionDescriptorBase> options,
			@JsonProperty @NonNull List<String> analysisGroups
	) {
		super(name, options);
		this.analysisGroups = analysisGroups;
	}
}
