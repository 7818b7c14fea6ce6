/*
 * Upgrades an analysis profile to version 211 with a custom migrator instead of a list of JSON
 * steps. getMigrator passes the context's GlobalStorageSystem to V211FixFaultyMigration204. That
 * migrator reads the profile's stored history and, when its conditions hold, restores one check's
 * enablement and option as they were before version 204.
 */
package com.melnevo.migration.impl.analysis_profile.v211;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/** Migrator for {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_211}. */
public class AnalysisProfileVersion211Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_211;
	}

	@NonNull
	@Override
	public IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) throws MigrationException {
		return new V211FixFaultyMigration204(context.globalStorageSystem());
	}
}
