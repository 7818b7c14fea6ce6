/*
 * Builds the migration for version 158 analysis profiles: getHandledVersion names the version, and
 * getMigrator joins the four replacement lists of V158VariousUpdates into one JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v158;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles of version 158.
 */
public class AnalysisProfileVersion158Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_158;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context)  {
		// A new list of the wider IJsonMigration type is needed, since a list of
		// ConfigurationOptionMigrationBase cannot be passed as one. The groups are added in this
		// order: internal, SonarLint Java and PHP, SonarLint C#, then clang-tidy.
		List<IJsonMigration> migrations = new ArrayList<>();
		migrations.addAll(V158VariousUpdates.MIGRATION_158_INTERNAL_MIGRATIONS);
		migrations.addAll(V158VariousUpdates.MIGRATION_158_SONARLINT_MIGRATIONS);
		migrations.addAll(V158VariousUpdates.MIGRATION_158_SONARLINT_CS_MIGRATIONS);
		migrations.addAll(V158VariousUpdates.MIGRATION_158_CLANG_TIDY_MIGRATIONS);
		return new JsonMigrator(migrations);
	}
}
