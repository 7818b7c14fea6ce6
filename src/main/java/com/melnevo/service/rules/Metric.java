/*
 * Documents a metric as JSON, adding enabled and code-scope-awareness flags to the inherited
 * readable name and description.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information about a metric.
 */
public class Metric extends AnalysisGroupItemBase {

	@JsonProperty
	private final boolean isEnabled;

	@JsonProperty
	private final boolean isCodeScopeAware;

	/**
	 * The name parameter is bound to the readableName property through the base-class constant, so
	 * it fills the inherited readable name field.
	 */
	@JsonCreator
	public Metric(
			@JsonProperty(READABLE_NAME_PROPERTY) String name,
			@JsonProperty String description,
			@JsonProperty boolean isEnabled,
			@JsonProperty boolean isCodeScopeAware) {
		super(name, description);
		this.isEnabled = isEnabled;
		this.isCodeScopeAware = isCodeScopeAware;
	}
}
