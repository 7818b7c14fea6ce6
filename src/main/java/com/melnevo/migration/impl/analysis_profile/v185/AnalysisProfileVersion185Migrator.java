/*
 * Supplies the version 185 step of analysis profile migration by wrapping the migrations that
 * V185CppcheckUseCheckId.getMigrations returns in a JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v185;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion185Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_185;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// The migrations come from a helper rather than being listed here, so changes to this step
		// belong in V185CppcheckUseCheckId.
		return new JsonMigrator(V185CppcheckUseCheckId.getMigrations());
	}

}
