/*
 * Supplies the version 143 step of analysis profile migration. It passes the raw profile JSON and
 * the tool key "PROFILER_COVERAGE" to AnalysisProfileMigrationUtils.createToolRemovingMigrator and
 * returns what that helper builds. The class holds no state.
 */
package com.melnevo.migration.impl.analysis_profile.v143;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/** Migrator for performing PROFILER_COVERAGE tool removal. */
public class AnalysisProfileVersion143Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		// The constant selects the profile version that this tool removal applies to.
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_143;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json,
			EAnalysisProfileVersion.Context context) throws MigrationException {
		// Any MigrationException from the helper reaches the caller unchanged. The same removal is
		// requested again at version 145.
		return AnalysisProfileMigrationUtils.createToolRemovingMigrator(json,
				"PROFILER_COVERAGE");
	}
}
