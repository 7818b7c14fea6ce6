/*
 * Adds the global boolean option "Enable Test Gap Analysis, Pareto Optimization and Test Impact
 * Analysis", set to true, to every analysis profile, with no condition on its languages.
 */
package com.melnevo.migration.impl.analysis_profile.v201;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.GlobalBooleanOptionAddition;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Adds the global option enabling Test Gap Analysis, Pareto Optimization and Test Impact Analysis, switched on.
 */
public class AnalysisProfileVersion201Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_201;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context) {
		// getMigrator ignores both the input text and the context, so the same migration is
		// returned on every call, unlike the language-checked steps.
		return new JsonMigrator(new GlobalBooleanOptionAddition(
				"Enable Test Gap Analysis, Pareto Optimization and Test Impact Analysis", true));
	}
}
