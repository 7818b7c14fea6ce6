/*
 * Supplies the version-166 step for analysis profiles, which always deletes one option whatever
 * the profile holds.
 */
package com.melnevo.migration.impl.analysis_profile.v166;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion166Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_166;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Neither json nor context is read, so every profile gets this same one-element deletion
		// list, paired with "Unused Code".
		return new JsonMigrator(List.of(new ConfigurationOptionDeletion("Ignore partial classes", "Unused Code")));
	}

}
