/*
 * Upgrades an analysis profile to version 209 with migrations that are not listed inline.
 * getMigrator asks DataDrivenFindingMigration for a migration built from this class, a fixed
 * resource path and the literals 208 and true. It then takes that migration's inner migrations and
 * wraps them again in a plain JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v209;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator for {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_209}. */
public class AnalysisProfileVersion209Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	/**
	 * The path is absolute and ends in a slash, and it is passed together with this class to
	 * DataDrivenFindingMigration.
	 */
	private static final String SONARLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint/";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_209;
	}

	@NonNull
	@Override
	public IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The list is rebuilt on every call and does not depend on json or context.
		List<IJsonMigration> legacyMigrations = DataDrivenFindingMigration
				.migrateQualityIndicatorAndCategory(AnalysisProfileVersion209Migrator.class,
						SONARLINT_MIGRATIONS_LOCATION, 208, true).getInnerMigrations();
		return new JsonMigrator(legacyMigrations);
	}

}
