package com.melnevo.service.project;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

/** Determines the analysis tools available for configurations. */
public final class ConfigurationToolsService {

	private ConfigurationToolsService() {
		// utility class
	}

	/** Returns the tools of the analysis profiles that are available and support one of the languages. */
	public static Set<EAnalysisTool> getToolsFromAnalysisProfiles(List<AnalysisProfile> analysisProfiles,
			Collection<ELanguage> languages) {
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		for (AnalysisProfile profile : analysisProfiles) {
			for (EAnalysisTool tool : profile.getTools()) {
				if (tool.isAvailableAndSupportsOneOf(languages)) {
					tools.add(tool);
				}
			}
		}
		return tools;
	}
}
