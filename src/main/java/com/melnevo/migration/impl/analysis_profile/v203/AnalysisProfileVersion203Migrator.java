/*
 * Moves the option "premium-misra-cpp-2023-19.3.1" from "Possible Bugs" to "Bad Practice" in every
 * profile.
 */
package com.melnevo.migration.impl.analysis_profile.v203;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Moves the MISRA C++ option "premium-misra-cpp-2023-19.3.1" from the "Possible Bugs" group to the "Bad Practice"
 * group.
 */
public class AnalysisProfileVersion203Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_203;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context) {
		// The arguments are the source name and group followed by the target name and group. The
		// name is repeated unchanged, so only the group differs. The input is not read, so
		// profiles without C++ get the same migration.
		return new JsonMigrator(new ConfigurationOptionReplacement(
				"premium-misra-cpp-2023-19.3.1", "Possible Bugs",
				"premium-misra-cpp-2023-19.3.1", "Bad Practice", true));
	}

}
