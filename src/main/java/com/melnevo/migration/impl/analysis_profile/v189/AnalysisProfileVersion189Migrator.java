/*
 * Supplies the version 189 step of analysis profile migration, a single GlobalOptionDeletion for
 * "Disable clone-based move tracking".
 */
package com.melnevo.migration.impl.analysis_profile.v189;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion189Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_189;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// Unlike the ConfigurationOptionDeletion entries of versions 188 and 190,
		// GlobalOptionDeletion receives only a name, with no second string.
		return new JsonMigrator(new GlobalOptionDeletion("Disable clone-based move tracking"));
	}

}
