/*
 * Builds the version-131 profile migration as a single ConfigurationOptionDeletion wrapped in a
 * JsonMigrator. Every profile gets the same migration, since neither the profile text nor the
 * context is consulted.
 */
package com.melnevo.migration.impl.analysis_profile.v131;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion131Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_131;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Removes the "SA1603" option from the "Malformed Comments" check
		return new JsonMigrator(
				new ConfigurationOptionDeletion("SA1603", "Malformed Comments"));
	}

}
