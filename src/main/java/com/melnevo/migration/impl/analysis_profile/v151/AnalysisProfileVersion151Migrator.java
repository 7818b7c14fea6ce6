/*
 * Defines the migration step for analysis profile version 151. getMigrator returns a JsonMigrator
 * with one GlobalBooleanOptionAddition, built from the string "Enable Code Ownership Analysis" and
 * the value true.
 */
package com.melnevo.migration.impl.analysis_profile.v151;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.GlobalBooleanOptionAddition;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion151Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_151;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		return new JsonMigrator(
				new GlobalBooleanOptionAddition("Enable Code Ownership Analysis", true)
		);
	}
}
