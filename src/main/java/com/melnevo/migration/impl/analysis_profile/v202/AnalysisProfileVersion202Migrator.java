/*
 * Removes the "Clone Coverage" option from the "Specification Clones" group in every profile,
 * whatever languages the profile uses.
 */
package com.melnevo.migration.impl.analysis_profile.v202;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles to reflect change in Clone Analysis options
 */
public class AnalysisProfileVersion202Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_202;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context) {
		// The deletion takes the option name first and the group second, the same order as the
		// deletions in the version 204 step; nothing from the input is consulted.
		return new JsonMigrator(
				new ConfigurationOptionDeletion("Clone Coverage", "Specification Clones")
		);
	}

}
