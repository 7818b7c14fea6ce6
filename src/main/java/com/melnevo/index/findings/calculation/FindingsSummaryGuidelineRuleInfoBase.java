/*
 * Base data for a guideline rule entry: a name, total and red counts, the number of enabled checks
 * and the languages the rule applies to. Subclasses only pass values to this constructor, and the
 * fields are read through plain getters.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Basic information about a finding rule */
@ExportToTypeScript
public class FindingsSummaryGuidelineRuleInfoBase {

	/**
	 * These constants hold the JSON property names of the fields below, so subclasses can use the
	 * same keys in their creators.
	 */
	protected static final String NAME_PROPERTY = "name";
	protected static final String COUNT_PROPERTY = "count";
	protected static final String COUNT_RED_PROPERTY = "countRed";
	protected static final String NUMBER_OF_ENABLED_CHECKS_PROPERTY = "numberOfEnabledChecks";
	protected static final String LANGUAGES_PROPERTY = "languages";

	@JsonProperty
	protected String name;

	@JsonProperty
	protected int count;

	@JsonProperty
	protected int countRed;

	@JsonProperty
	protected int numberOfEnabledChecks;

	@JsonProperty
	protected Set<ELanguage> languages;

	/**
	 * Stores every argument unchanged, including the languages set, which is not copied.
	 */
	@JsonCreator
	public FindingsSummaryGuidelineRuleInfoBase(@JsonProperty(NAME_PROPERTY) String ruleName,
			@JsonProperty int count,
			@JsonProperty int countRed,
			@JsonProperty int numberOfEnabledChecks,
			@JsonProperty Set<ELanguage> languages) {
		this.name = ruleName;
		this.count = count;
		this.countRed = countRed;
		this.numberOfEnabledChecks = numberOfEnabledChecks;
		this.languages = languages;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public int getCountRed() {
		return countRed;
	}

	public int getNumberOfEnabledChecks() {
		return numberOfEnabledChecks;
	}

	/**
	 * Returns the set serialized under "languages", despite the singular name of the getter.
	 */
	public Set<ELanguage> getLanguage() {
		return languages;
	}

}
