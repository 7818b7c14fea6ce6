/*
 * Supplies the version 190 step of analysis profile migration: one ConfigurationOptionDeletion for
 * "boostForeachError", paired with "Possible Bugs".
 */
package com.melnevo.migration.impl.analysis_profile.v190;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion190Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_190;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// Each call builds a fresh JsonMigrator around a new deletion object. Further deletions
		// for this version would be added as more constructor arguments, as version 187 does with
		// replacements.
		return new JsonMigrator(
				new ConfigurationOptionDeletion("boostForeachError", "Possible Bugs")
		);
	}
}
