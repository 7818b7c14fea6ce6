/*
 * Binds version 222 of the analysis profile format to a migrator that applies the golangci-lint
 * option updates listed in V222GoLangCiLintV2Updates.
 */
package com.melnevo.migration.impl.analysis_profile.v222;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Updates the names of the Golang linter options, and removes options that no longer exist.
 */
public class AnalysisProfileVersion222Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_222;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String fileContentBeforeMigration,
			EAnalysisProfileVersion.Context context) {
		// Wraps the single list built when that class loads, so every call returns a migrator over
		// the same migration objects. The profile text and context are not read.
		return new JsonMigrator(V222GoLangCiLintV2Updates.MIGRATIONS);
	}

}
