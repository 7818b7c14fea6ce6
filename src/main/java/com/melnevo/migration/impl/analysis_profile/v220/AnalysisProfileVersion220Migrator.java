/*
 * Binds version 220 of the analysis profile format to a migrator that deletes one option from one
 * group.
 */
package com.melnevo.migration.impl.analysis_profile.v220;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrator to remove the no longer existing "Include final classes" option from the "Error-prone Practices" group.
 */
public class AnalysisProfileVersion220Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_220;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String fileContentBeforeMigration,
			EAnalysisProfileVersion.Context context) {
		// Each call builds a new JsonMigrator holding a single deletion, with the option name
		// first and the group second. Neither the file content nor the context is read, so every
		// profile gets the same step.
		return new JsonMigrator(
				new IJsonMigration[] { new ConfigurationOptionDeletion("Include final classes", "Error-prone Practices") });
	}

}
