/*
 * Supplies the version 186 step of analysis profile migration, which consists of one
 * ConfigurationOptionReplacement.
 */
package com.melnevo.migration.impl.analysis_profile.v186;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion186Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_186;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// The three strings are "Clones", "spec-item-clones" and "Specification Clones". This
		// three-argument form takes one fewer string than the form used for version 191, so the
		// two must not be confused when editing.
		return new JsonMigrator(new ConfigurationOptionReplacement("Clones", "spec-item-clones", "Specification Clones"));
	}
}
