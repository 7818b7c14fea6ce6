/*
 * Builds the migrator for profile version 147 as a single GlobalOptionReplacement, which renames
 * the global option "ABAPLint default language". It is passed straight to JsonMigrator without an
 * explicit list.
 */
package com.melnevo.migration.impl.analysis_profile.v147;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion147Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		// The constant marks the profile version that this rename belongs to.
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_147;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The old and new option names differ only in letter case.
		return new JsonMigrator(new GlobalOptionReplacement(
				"ABAPLint default language", "abaplint default language"));
	}
}
