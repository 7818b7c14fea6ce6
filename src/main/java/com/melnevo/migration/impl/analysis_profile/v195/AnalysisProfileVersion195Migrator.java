/*
 * Builds the version 195 migration step from the languages used in the profile JSON. The migration
 * list comes from V195CppcheckSeparateChecks.getMigrations, and this class pairs that list with
 * the version 195 constant.
 */
package com.melnevo.migration.impl.analysis_profile.v195;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 195. */
public class AnalysisProfileVersion195Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_195;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// The language lookup runs first and may throw MigrationException; its result set is the
		// only input passed to getMigrations.
		return new JsonMigrator(
				V195CppcheckSeparateChecks.getMigrations(AnalysisProfileMigrationUtils.getLanguagesInUseJson(json))
		);
	}
}
