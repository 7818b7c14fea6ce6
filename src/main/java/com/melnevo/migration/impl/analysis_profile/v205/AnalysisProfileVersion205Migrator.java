/*
 * Supplies every profile with the fixed list of group moves from V205RemoveTestSmellGroup, without
 * looking at the input or the context.
 */
package com.melnevo.migration.impl.analysis_profile.v205;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Moves the options of the removed "Test Smells" group into the respective other groups.
 */
public class AnalysisProfileVersion205Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_205;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// A List<ConfigurationOptionMigrationBase> is not assignable to List<IJsonMigration>, so
		// copying into a new ArrayList lets the constant be passed as migrations. It also gives
		// each migrator its own list.
		List<IJsonMigration> migrations = new ArrayList<>(V205RemoveTestSmellGroup.MIGRATION_205_CHECK_MIGRATIONS);
		return new JsonMigrator(migrations);
	}

}
