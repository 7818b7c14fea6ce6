/*
 * Builds the version-129 profile migration that updates the quality indicator and category of
 * checks from four data sources. Each source yields one migration from DataDrivenFindingMigration,
 * all keyed to version 128 with the flag true. The four migrations are collected into one
 * JsonMigrator, and the profile text and context are not consulted.
 */
package com.melnevo.migration.impl.analysis_profile.v129;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion129Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	/**
	 * The abaplint, Code Inspector and C# SonarLint folders are each paired with this class,
	 * unlike the internal-check folder below.
	 */
	private static final String ABAPLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/abaplint/";

	private static final String CODE_INSPECTOR_MIGRATIONS_LOCATION = "/META-INF/migrations/code-inspector/";

	private static final String SONARLINT_CS_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint-cs/";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_129;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Migrates quality indicator and category for the checks of analysis-profile V128.
		List<IJsonMigration> migrations = new ArrayList<>();
		// The internal-check data is requested with CheckRegistry instead of this class as the
		// anchor, and its folder is written inline rather than as a constant.
		migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(CheckRegistry.class,
				"/META-INF/migrations/internal-checks/", 128, true));
		migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
				AnalysisProfileVersion129Migrator.class, SONARLINT_CS_MIGRATIONS_LOCATION, 128, true));
		migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
				AnalysisProfileVersion129Migrator.class, CODE_INSPECTOR_MIGRATIONS_LOCATION, 128, true));
		migrations.add(DataDrivenFindingMigration.migrateQualityIndicatorAndCategory(
				AnalysisProfileVersion129Migrator.class, ABAPLINT_MIGRATIONS_LOCATION, 128, true));
		// Migrations keep the order they were added: internal checks, C# SonarLint, Code
		// Inspector, then abaplint.
		return new JsonMigrator(migrations);
	}

}
