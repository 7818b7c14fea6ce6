/*
 * Supplies the version 188 step of analysis profile migration: it collects nine
 * ConfigurationOptionDeletion entries into a list and hands the list to a JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v188;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion188Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_188;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// List.of gives an immutable list and rejects null elements. Seven deletions use "Critical
		// and Suspicious Statements", one uses "Insufficient Authority Checks" and one uses
		// "Logging". Each pairs an identifier such as "S4834" with that second string, so another
		// deletion for this version means one more line here.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionDeletion("S4834", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S4823", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S4829", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S4818", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S2255", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S4784", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S4787", "Critical and Suspicious Statements"),
				new ConfigurationOptionDeletion("S4564", "Insufficient Authority Checks"),
				new ConfigurationOptionDeletion("S2228", "Logging"));

		return new JsonMigrator(migrations);
	}
}
