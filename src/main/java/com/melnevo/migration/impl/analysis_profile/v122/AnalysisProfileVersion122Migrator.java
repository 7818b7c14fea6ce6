/*
 * Analysis profile migration step for version 122. Whatever the profile JSON holds, it deletes the
 * configuration option "ABAPLint cli executable path", passing "" as the group.
 */
package com.melnevo.migration.impl.analysis_profile.v122;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion122Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_122;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context migrationContext) {
		// Neither the JSON nor the context is read here, so every profile reaching this version
		// gets the same single deletion.
		return new JsonMigrator(
				List.of(new ConfigurationOptionDeletion("ABAPLint cli executable path", "")));
	}
}
