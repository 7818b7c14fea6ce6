/*
 * Registers the step for analysis profile version 218 and hands the shared list
 * V218Updates.MIGRATION_218 to a new JsonMigrator, so every call reuses the same migration
 * objects; the profile text and context are not read.
 */
package com.melnevo.migration.impl.analysis_profile.v218;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion218Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_218;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String profileContent, EAnalysisProfileVersion.Context context) {
		return new JsonMigrator(V218Updates.MIGRATION_218);
	}
}
