/*
 * Immutable holder for a rule's ID, display text and ruleset name, which Jackson writes and reads
 * under the ruleId, ruleText and rulesetName keys. Equality and hashing compare all three fields,
 * nulls included, so equal instances always hash alike.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** Informations about a particular ruleset. */
public class RulesetInfo {
	/**
	 * Each key is shared by a field annotation and a creator parameter, so the written and the
	 * read names cannot drift apart.
	 */
	private static final String RULE_ID_PROPERTY = "ruleId";
	private static final String RULE_TEXT_PROPERTY = "ruleText";
	private static final String RULESET_NAME_PROPERTY = "rulesetName";

	/** The ID of the rule */
	@JsonProperty(RULE_ID_PROPERTY)
	public final String ruleId;

	/** The text which is displayed for this rule */
	@JsonProperty(RULE_TEXT_PROPERTY)
	private final String ruleText;

	/** The name of the ruleset this rule appears in */
	@JsonProperty(RULESET_NAME_PROPERTY)
	private final String rulesetName;

	@JsonCreator
	public RulesetInfo(@JsonProperty(RULE_ID_PROPERTY) String ruleId,
					   @JsonProperty(RULE_TEXT_PROPERTY) String ruleText,
					   @JsonProperty(RULESET_NAME_PROPERTY) String rulesetName) {
		this.ruleId = ruleId;
		this.ruleText = ruleText;
		this.rulesetName = rulesetName;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// Comparing getClass instead of using instanceof means a subclass instance never equals a
		// plain RulesetInfo.
		if (other == null || getClass() != other.getClass())
			return false;
		RulesetInfo that = (RulesetInfo) other;
		return Objects.equals(ruleId, that.ruleId) && Objects.equals(ruleText, that.ruleText)
				&& Objects.equals(rulesetName, that.rulesetName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ruleId, ruleText, rulesetName);
	}
}
