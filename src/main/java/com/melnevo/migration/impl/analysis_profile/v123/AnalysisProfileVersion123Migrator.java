/*
 * Analysis profile migration step for version 123. It hands all of its work to
 * DataDrivenFindingMigration, which builds a quality-indicator and category migration from this
 * class and the SonarLint migrations resource location.
 */
package com.melnevo.migration.impl.analysis_profile.v123;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion123Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	private static final String SONARLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint/";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_123;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context migrationContext) {
		// The profile JSON and the context are ignored, and each call builds a new migrator
		// holding exactly one migration.
		return new JsonMigrator(new IJsonMigration[] { DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
				AnalysisProfileVersion123Migrator.class, SONARLINT_MIGRATIONS_LOCATION, 122, false) });
	}
}
