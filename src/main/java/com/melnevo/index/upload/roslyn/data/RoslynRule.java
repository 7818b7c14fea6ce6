/*
 * Jackson-bound Roslyn rule descriptor that also serves as an external-tool rule: id, descriptions
 * and properties come from the JSON, while enablement, analysis group and quality indicator are
 * the same constants for every Roslyn rule.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.jspecify.annotations.Nullable;

/**
 * Representation of a rule from within the roslyn format.
 */
public class RoslynRule implements IExternalToolRule {

	@JsonProperty
	private String id;

	@JsonProperty
	private String shortDescription;

	/**
	 * May be null when the JSON has none; getFullDescription returns it unchanged.
	 */
	@JsonProperty
	private @Nullable String fullDescription;

	@JsonProperty
	private RoslynRuleProperties properties;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	@Override
	public @Nullable String getFullDescription() {
		return fullDescription;
	}

	@Override
	public EFindingEnablement getFindingEnablement() {
		return EFindingEnablement.AUTO;
	}

	@Override
	public String getAnalysisGroup() {
		return "Roslyn Custom Analyzers";
	}

	@Override
	public String getQualityIndicator() {
		return "Code Anomalies";
	}

	public RoslynRuleProperties getProperties() {
		return properties;
	}

	@Override
	public String getReadableName() {
		// Appends the id in parentheses, so short description "Avoid unused locals" with id "R1"
		// gives "Avoid unused locals (R1)".
		return getShortDescription() + " (" + id + ")";
	}
}
