package com.melnevo.service.project.project_creation_wizard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A language of a repository as reported by the code collaboration platform, with its share of the code and the
 * matching analysis language (if Melnevo supports it).
 *
 * @param name
 *            the name of the language on the platform
 * @param percentage
 *            the share of the code in percent
 * @param language
 *            the matching analysis language, or {@code null}
 */
public record ProjectLanguage(@JsonProperty("name") String name, @JsonProperty("percentage") double percentage,
		@JsonProperty("language") @Nullable ELanguage language) {

	/** Returns the languages of a GitLab project (name to percentage), largest share first. */
	public static List<ProjectLanguage> fromGitLab(Map<String, Double> languages) {
		List<ProjectLanguage> result = new ArrayList<>();
		languages.forEach((name, percentage) -> result.add(new ProjectLanguage(name, percentage, findLanguage(name))));
		result.sort(Comparator.comparingDouble(ProjectLanguage::percentage).reversed());
		return result;
	}

	/** Returns the analysis language whose readable or constant name equals the name (ignoring case). */
	private static @Nullable ELanguage findLanguage(String name) {
		for (ELanguage language : ELanguage.values()) {
			if (language.getReadableName().equalsIgnoreCase(name) || language.name().equalsIgnoreCase(name)) {
				return language;
			}
		}
		return null;
	}
}
