package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * A rule.
 */
public class Rule {

	/** The ID of the rule. */
	@JsonProperty
	public String id;

	/** The display message of the rule. */
	@JsonProperty
	public String message;

	/** The description of the rule. */
	@JsonProperty
	public String description;

	/** The category of the rule. */
	@JsonProperty
	public String category;

	/** The severity of the rule. */
	@JsonProperty
	public @Nullable String severity;

	/** The language of the rule. Might be {@code null} for global configurations. */
	@JsonProperty
	public @Nullable String language;

	/**
	 * The type of the rule. Might be {@code null} for tool/task configurations (e.g., ESLint), which checks can contain
	 * multiple rule types (e.g., Code Smells or Vulnerabilities)
	 */
	@JsonProperty
	public @Nullable String type;
}
