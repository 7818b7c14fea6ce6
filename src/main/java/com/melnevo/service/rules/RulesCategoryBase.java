/*
 * Abstract JSON-mapped base for documented categories of rules or metrics, holding a name and a
 * list of configuration options. AnalysisGroupInfo and QualityIndicatorInfo extend it.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Base class for a category of rules or metrics. Used for metric/rule documentation.
 */
abstract class RulesCategoryBase {

	protected static final String NAME_PROPERTY = "name";
	protected static final String OPTIONS_PROPERTY = "options";

	@JsonProperty
	@NonNull
	String name;


	/**
	 * Package-private and declared non-null, so subclasses read it directly;
	 * AnalysisGroupInfo.isEmpty calls isEmpty on it without a null check.
	 */
	@JsonProperty
	@NonNull
	List<ConfigOptionDescriptorBase> options;

	@JsonCreator
	protected RulesCategoryBase(
			@JsonProperty @NonNull String name, @JsonProperty @NonNull List<ConfigOptionDescriptorBase> options
	) {
		this.name = name;
		this.options = options;
	}

	@NonNull
	String getName() {
		return name;
	}
}
