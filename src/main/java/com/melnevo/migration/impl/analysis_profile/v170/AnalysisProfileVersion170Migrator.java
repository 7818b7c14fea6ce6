/*
 * Supplies the version-170 step for analysis profiles by wrapping the shared, ordered migration
 * list from V170ExceptionCatching; the profile JSON and context are not consulted.
 */
package com.melnevo.migration.impl.analysis_profile.v170;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion170Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_170;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The same immutable list instance is reused for every profile.
		return new JsonMigrator(V170ExceptionCatching.MIGRATIONS);
	}

}
