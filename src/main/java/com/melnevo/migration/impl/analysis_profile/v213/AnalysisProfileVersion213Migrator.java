/*
 * Decides per profile whether the version 213 Clang check-id step runs: the tools in use are read
 * from the raw profile text, and only profiles listing CLANG get a JsonMigrator wrapping
 * V213EnableClangCheckIds, while all others get the no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v213;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.Collection;

import org.jspecify.annotations.NonNull;

/** Enables the new Clang check ids if the Clang tool is in use. */
public class AnalysisProfileVersion213Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_213;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String analysisProfileContent, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		Collection<String> toolsInUse = AnalysisProfileMigrationUtils.getToolsInUseJson(analysisProfileContent);
		// Only the exact entry CLANG counts; for any other tool set, including an empty one,
		// nothing is changed.
		if (!toolsInUse.contains("CLANG")) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
		return new JsonMigrator(
				new V213EnableClangCheckIds()
		);
	}
}
