/*
 * Abstract JSON-mapped base for documented rules and metrics, holding a readable name, a
 * description and optional configuration options. The property-name constants let subclasses bind
 * constructor parameters to the same JSON names, as Metric does for readableName.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Base class for SolmeRio analysis rules and metrics. Used for metric/rule documentation.
 */
abstract class AnalysisGroupItemBase {

	protected static final String READABLE_NAME_PROPERTY = "readableName";
	protected static final String DESCRIPTION_PROPERTY = "description";

	@JsonProperty
	private final String readableName;

	@JsonProperty
	private final String description;

	/**
	 * Options are not taken by the creator, so this list stays null until the first addOption call
	 * and is written as null when none were added.
	 */
	@JsonProperty
	private @Nullable List<ConfigOptionDescriptorBase> options;

	@JsonCreator
	protected AnalysisGroupItemBase(@JsonProperty String readableName, @JsonProperty String description) {
		this.readableName = readableName;
		this.description = description;
	}

	/**
	 * Creates the list on first use and then appends to it, keeping the order in which options are
	 * added.
	 */
	void addOption(ConfigOptionDescriptorBase option) {
		if (options == null) {
			options = new ArrayList<>();
		}
		options.add(option);
	}

	String getReadableName() {
		return readableName;
	}

	String getDescription() {
		return description;
	}
}
