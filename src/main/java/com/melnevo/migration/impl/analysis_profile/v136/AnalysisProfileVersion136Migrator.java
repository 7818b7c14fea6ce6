/*
 * Supplies a fixed migration for version 136 that swaps one configuration option for another,
 * built without reading the input JSON or context.
 */
package com.melnevo.migration.impl.analysis_profile.v136;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion136Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_136;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// The two name/category pairs differ only by the trailing period in the first name; both
		// pairs use the same category, Exception Handling.
		IJsonMigration migration = new ConfigurationOptionReplacement(
			"Custom Exception Definition.",
			"Exception Handling",
			"Custom Exception Definition",
			"Exception Handling"
		);
		return new JsonMigrator(migration);
	}
}
