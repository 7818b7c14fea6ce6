/*
 * Builds the version 199 step for analysis profiles whose languages include CPP, and returns the
 * no-op migrator for any other profile. The returned migration reads the "Enable Microsoft-C++/Cli
 * support" option. When that option is "true", it swaps CPP for CPP_MS_CLI in the language set
 * parsed from the input, and then it drops the option.
 */
package com.melnevo.migration.impl.analysis_profile.v199;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.Set;

import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates C++/CLI Support option changes
 */
public class AnalysisProfileVersion199Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_199;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);

		// The language set is read from the raw input before any migration runs, so a profile
		// without CPP, such as one listing only JAVA, is left untouched.
		if (!languages.contains("CPP")) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		return new JsonMigrator(
				new ConfigurationOptionMigrationBase("Enable Microsoft-C++/Cli support",
						"group is irrelevant here") {
					@Override
					protected void doMigrateJson(ObjectNode analysisProfile) {
						// The comparison is exact and case-sensitive, so only the string "true"
						// triggers the swap; "TRUE" or "false" leave CPP as it is.
						if (options.get("Enable Microsoft-C++/Cli support").stringValue().equals("true")) {
							languages.remove("CPP");
							languages.add("CPP_MS_CLI");
						}
						// Runs whatever the option's value was, so the option is removed in both
						// branches.
						options.remove("Enable Microsoft-C++/Cli support");
					}
				});
	}
}
