/*
 * Registers the migration step for analysis profile version 184: getHandledVersion names that
 * version, and getMigrator wraps the single V184MagicNumberUsageOptions rewrite in a JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v184;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion184Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_184;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
                                             EAnalysisProfileVersion.Context elementContext) {
		// A new JsonMigrator and a new rewrite object are built on every call, so no instance is
		// shared between calls.
		return new JsonMigrator(new V184MagicNumberUsageOptions());
	}

}
