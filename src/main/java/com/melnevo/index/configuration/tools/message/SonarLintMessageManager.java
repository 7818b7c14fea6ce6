package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;

/**
 * Knows the languages of the SonarLint rules: a rule key consists of the key of the rule repository (which names the
 * language) and the rule id, e.g. "java:S1234".
 */
public final class SonarLintMessageManager {

	/** The languages by the keys of the SonarLint rule repositories. */
	private static final Map<String, ELanguage> LANGUAGE_BY_REPOSITORY = Map.ofEntries(
			Map.entry("java", ELanguage.JAVA), Map.entry("squid", ELanguage.JAVA),
			Map.entry("kotlin", ELanguage.KOTLIN), Map.entry("php", ELanguage.PHP),
			Map.entry("javascript", ELanguage.JAVASCRIPT), Map.entry("typescript", ELanguage.JAVASCRIPT),
			Map.entry("python", ELanguage.PYTHON), Map.entry("xml", ELanguage.XML),
			Map.entry("csharpsquid", ELanguage.CS), Map.entry("go", ELanguage.GO),
			Map.entry("swift", ELanguage.SWIFT));

	private SonarLintMessageManager() {
		// utility class
	}

	/**
	 * Returns the language of the SonarLint rule with the given key.
	 *
	 * @throws ProjectConfigurationException if the key names no (supported) rule repository
	 */
	public static ELanguage getRuleLanguage(String ruleId) throws ProjectConfigurationException {
		int separator = ruleId.indexOf(':');
		if (separator <= 0) {
			throw new ProjectConfigurationException("The SonarLint rule key " + ruleId + " names no rule repository.");
		}
		ELanguage language = LANGUAGE_BY_REPOSITORY.get(ruleId.substring(0, separator));
		if (language == null) {
			throw new ProjectConfigurationException(
					"The language of the SonarLint rule " + ruleId + " is not known.");
		}
		return language;
	}
}
