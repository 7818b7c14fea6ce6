package com.melnevo.migration.impl.analysis_profile.v232;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 231 of the analysis profile JSON to version 232.
 *
 * A number of checks were merged. Migrate all occurrences of checks that are now merged to the new ID.
 */
public class AnalysisProfileVersion232Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_232;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The whole merge is carried out by a single migration step.
		return new JsonMigrator(new IJsonMigration[]{new CodeInspectorCheckMerge()});
	}
}
