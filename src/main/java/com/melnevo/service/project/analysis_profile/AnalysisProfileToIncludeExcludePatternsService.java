package com.melnevo.service.project.analysis_profile;

import java.util.Set;
import java.util.TreeSet;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.index.configuration.IncludeExcludePatterns;

import eu.galriro.check.framework.scanner.ELanguage;

/** Derives the file patterns a project analyzed with an analysis profile needs. */
public final class AnalysisProfileToIncludeExcludePatternsService {

	private AnalysisProfileToIncludeExcludePatternsService() {
		// utility class
	}

	/**
	 * Returns the default patterns for the profile: every file with an extension of one of the profile's languages is
	 * included (e.g. {@code **.java}); nothing is excluded.
	 */
	public static IncludeExcludePatterns getDefaultIncludeExcludePatterns(AnalysisProfile analysisProfile) {
		Set<String> includes = new TreeSet<>();
		for (ELanguage language : analysisProfile.getLanguages()) {
			for (String extension : language.getFileExtensions()) {
				includes.add("**." + extension);
			}
		}
		return new IncludeExcludePatterns().appendIncludedFilePatterns(includes.toArray(String[]::new));
	}
}
