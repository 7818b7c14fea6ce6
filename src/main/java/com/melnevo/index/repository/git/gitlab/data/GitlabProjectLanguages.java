/*
 * Collects every top-level JSON key as a language name with its usage percentage, treating the
 * whole object as a map rather than as fixed properties.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Languages of a GitLab project with their usage percentages. */
public class GitlabProjectLanguages {

	@JsonIgnore
	private final Map<String, Double> languages = new HashMap<>();

	/**
	 * Jackson calls this once per key it finds; a repeated key keeps the last value.
	 */
	@JsonAnySetter
	public void addLanguage(String language, Double usagePercentage) {
		languages.put(language, usagePercentage);
	}

	public Map<String, Double> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}
}
