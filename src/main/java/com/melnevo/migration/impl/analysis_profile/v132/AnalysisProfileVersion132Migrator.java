/*
 * Builds the version-132 profile migration, which repeats the data-driven quality indicator and
 * category update, this time only for abaplint checks and keyed to version 131 with the flag true.
 * The single migration is wrapped directly in a JsonMigrator and is the same for every profile.
 */
package com.melnevo.migration.impl.analysis_profile.v132;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion132Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	/**
	 * Same abaplint folder as the version-129 migrator uses, but read here with version 131
	 * instead of 128.
	 */
	private static final String ABAPLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/abaplint/";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_132;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Migrates quality indicator and category for the abaplint checks of analysis-profile V131.
		return new JsonMigrator(
				DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(AnalysisProfileVersion132Migrator.class,
						ABAPLINT_MIGRATIONS_LOCATION, 131, true));
	}

}
