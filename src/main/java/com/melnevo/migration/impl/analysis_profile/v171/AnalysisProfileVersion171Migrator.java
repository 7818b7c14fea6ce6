/*
 * Supplies the version-171 step for analysis profiles; it always deletes two options paired with
 * "Unused Code", whatever the profile holds.
 */
package com.melnevo.migration.impl.analysis_profile.v171;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Removes the configurations for <em>Unused function</em> and <em>Unused struct member</em>.
 */
public class AnalysisProfileVersion171Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_171;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The deletions go straight to the JsonMigrator constructor instead of being wrapped in a
		// List as in the other versions; the json and context arguments are not read.
		return new JsonMigrator(
				new ConfigurationOptionDeletion("Unused function", "Unused Code"),
				new ConfigurationOptionDeletion("Unused struct member", "Unused Code")
		);
	}

}
