package com.melnevo.index.report.parser.sonarqube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jspecify.annotations.Nullable;

/**
 * One entry of the "rules" array of a SonarQube issues report (JSON). Unknown properties are ignored.
 *
 * @param key      the key of the rule (e.g. "java:S1234")
 * @param name     the name of the rule
 * @param lang     the language of the rule
 * @param langName the readable name of the language
 * @param status   the status of the rule
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SonarqubeRuleDetails(String key, @Nullable String name, @Nullable String lang,
		@Nullable String langName, @Nullable String status) {
}
