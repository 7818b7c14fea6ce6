/*
 * Supplies a fixed migration for version 137 that deletes one configuration option, identified by
 * name and category, without reading the input JSON or context.
 */
package com.melnevo.migration.impl.analysis_profile.v137;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion137Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_137;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// Option name comes first and its category second, the same argument order used by every
		// deletion in these migrators.
		IJsonMigration migration = new ConfigurationOptionDeletion(
			"Include method hierarchies",
			"Bad Practice"
		);
		return new JsonMigrator(migration);
	}
}
