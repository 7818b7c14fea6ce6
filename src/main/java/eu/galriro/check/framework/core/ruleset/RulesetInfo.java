/*
 * Holds one rule's id, text, ruleset name, optional category and language set, and Jackson reads
 * and writes it through the public fields and the annotated constructor. Equality and hashing use
 * only the id, text and ruleset name, so two instances that differ only in category or languages
 * count as equal.
 */
package eu.galriro.check.framework.core.ruleset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Information about the structure of a ruleset.
 */
public class RulesetInfo {

	/**
	 * Shared by the field and the constructor parameter, so the language set is written and read
	 * under the JSON key ruleLanguage rather than under the field name.
	 */
	private static final String RULE_LANGUAGE_PROPERTY = "ruleLanguage";
	@JsonProperty
	public final String ruleId;

	@JsonProperty
	public final String ruleText;

	@JsonProperty
	public final String rulesetName;

	@JsonProperty
	public final @Nullable String ruleCategory;

	@JsonProperty(RULE_LANGUAGE_PROPERTY)
	public final Set<ELanguage> ruleLanguages;

	/** Constructor. */
	@JsonCreator
	public RulesetInfo(@JsonProperty String ruleId, @JsonProperty String ruleText,
			@JsonProperty String rulesetName, @JsonProperty @Nullable String ruleCategory,
			@JsonProperty(RULE_LANGUAGE_PROPERTY) Set<ELanguage> ruleLanguages) {
		this.ruleId = ruleId;
		this.ruleText = ruleText;
		this.rulesetName = rulesetName;
		this.ruleCategory = ruleCategory;
		this.ruleLanguages = ruleLanguages;
	}

	/** Constructor for a rule that is not restricted to particular languages. */
	public RulesetInfo(String ruleId, String ruleText, String rulesetName, @Nullable String ruleCategory) {
		// An empty set marks a rule with no language restriction.
		this(ruleId, ruleText, rulesetName, ruleCategory, Set.of());
	}

	/** Combines and returns the ruleId and ruleText */
	public String getFullDescription() {
		// For example, id "R1" and text "Avoid goto" give "R1: Avoid goto".
		return ruleId + ": " + ruleText;
	}

	/** Returns the associated rule languages */
	public Set<ELanguage> getRuleLanguage() {
		return ruleLanguages;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		RulesetInfo that = (RulesetInfo) other;
		// Category and languages are left out of the comparison, which matches the fields hashed
		// below.
		return Objects.equals(ruleId, that.ruleId) && Objects.equals(ruleText, that.ruleText)
				&& Objects.equals(rulesetName, that.rulesetName);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal instances always get equal
		// hash codes.
		return Objects.hash(ruleId, ruleText, rulesetName);
	}

	@Override
	public String toString() {
		// The language set is not part of this text, so two instances that differ only in
		// languages print the same.
		return "RulesetInfo{" + "ruleId='" + ruleId + '\'' + ", ruleText='" + ruleText + '\'' + ", rulesetName='"
				+ rulesetName + '\'' + ", ruleCategory='" + ruleCategory + '\'' + '}';
	}
}
