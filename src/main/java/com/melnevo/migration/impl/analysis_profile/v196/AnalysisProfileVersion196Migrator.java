/*
 * Builds the version 196 migration step by wrapping the fixed deletion list
 * V196SonarLintUpdate.MIGRATIONS; getMigrator does not read the profile text or the context.
 */
package com.melnevo.migration.impl.analysis_profile.v196;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 196. */
public class AnalysisProfileVersion196Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_196;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context) {
		// Each call creates a new JsonMigrator, but every one shares the same static, unmodifiable
		// list of migrations.
		return new JsonMigrator(V196SonarLintUpdate.MIGRATIONS);
	}
}
