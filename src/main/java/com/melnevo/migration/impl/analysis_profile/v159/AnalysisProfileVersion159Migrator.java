/*
 * Builds the migration for version 159 analysis profiles, wrapping the ESLint check moves from
 * V159ESLintUpdates in one JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v159;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion159Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_159;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// The copy constructor widens the element type to IJsonMigration and gives each migrator
		// its own list.
		List<IJsonMigration> migrations = new ArrayList<>(V159ESLintUpdates.MIGRATION_159_CHECK_MIGRATIONS);
		return new JsonMigrator(migrations);
	}
}
