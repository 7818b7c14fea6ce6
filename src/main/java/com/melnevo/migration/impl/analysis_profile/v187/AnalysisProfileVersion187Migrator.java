/*
 * Supplies the version 187 step of analysis profile migration: four ConfigurationOptionReplacement
 * entries, passed together to one JsonMigrator, move option names to new wording.
 */
package com.melnevo.migration.impl.analysis_profile.v187;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion187Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_187;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// Three entries share the third string "Usage of System Fields", and the last uses
		// "Hard-Coded Credentials". In the first three, the second string differs from the first
		// by dropping the "(SY-...)" marker and saying "variables" where the first says "fields".
		// In the last, the second string adds "or ABAP context info class" to the end of the
		// first.
		return new JsonMigrator(new ConfigurationOptionReplacement(
				"Control flow depending on system variable (SY-...) - relevant system fields",
				"Control flow depending on system variables - relevant system variables", "Usage of System Fields"),
				new ConfigurationOptionReplacement(
						"Usage of system variables (SY-...) - relevant system fields",
						"Usage of system variables - relevant system variables", "Usage of System Fields"),
				new ConfigurationOptionReplacement(
						"Usage of system variables (SY-...) - ignore control statements",
						"Usage of system variables - ignore control statements", "Usage of System Fields"),
				new ConfigurationOptionReplacement(
						"Hard-coded user name - Ignore in context of SY-UNAME",
						"Hard-coded user name - Ignore in context of SY-UNAME or ABAP context info class", "Hard-Coded Credentials")
		);
	}

}
