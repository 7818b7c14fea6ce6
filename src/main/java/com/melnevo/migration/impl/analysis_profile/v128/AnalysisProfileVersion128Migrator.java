/*
 * Builds the version-128 profile migration that renames SonarLint checks from readable names to
 * ids, using data that DataDrivenFindingMigration reads from a resource folder. getHandledVersion
 * ties this migrator to its version constant. getMigrator wraps the returned migrations in one
 * JsonMigrator, and the result does not depend on the profile text or the context.
 */
package com.melnevo.migration.impl.analysis_profile.v128;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion128Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	
	/**
	 * Classpath folder holding the SonarLint name-to-id data, passed together with this class and
	 * version 128.
	 */
	private static final String SONARLINT_MIGRATIONS_LOCATION = "/META-INF/migrations/sonarlint/";
	
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_128;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Migrates SonarLint checks from their readable names to their ids
		List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
				.migrateFromReadableNameToIds(AnalysisProfileVersion128Migrator.class, SONARLINT_MIGRATIONS_LOCATION, 128));
		
		// The copied list is handed over in the order DataDrivenFindingMigration returned it.
		return new JsonMigrator(migrations);
	}

}
