/*
 * Supplies the version 191 step of analysis profile migration: four ConfigurationOptionReplacement
 * entries, passed together to one JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v191;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion191Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_191;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfile,
											 EAnalysisProfileVersion.Context elementContext) {
		// Each entry uses four strings, and in every entry the first and third are identical, so
		// only the second and fourth differ. The second strings "Error-prone Practice", "Possible
		// Bugs-cpp", "Error-prone Practices Bugs" and "Eror-prone Practices" become "Error-prone
		// Practices" or "Possible Bugs" as the fourth string.
		return new JsonMigrator(
				new ConfigurationOptionReplacement("premium-ignoredReturnValue", "Error-prone Practice", "premium-ignoredReturnValue", "Error-prone Practices"),
				new ConfigurationOptionReplacement("premium-misra-cpp-2023-5.13.7", "Possible Bugs-cpp", "premium-misra-cpp-2023-5.13.7", "Possible Bugs"),
				new ConfigurationOptionReplacement("premium-misra-c-2023-12.6", "Error-prone Practices Bugs", "premium-misra-c-2023-12.6", "Error-prone Practices"),
				new ConfigurationOptionReplacement("premium-cert-dcl40-c", "Eror-prone Practices", "premium-cert-dcl40-c", "Error-prone Practices")
		);
	}

}
