/*
 * Builds the version-133 profile migration, which depends on the languages the profile uses.
 * AnalysisProfileMigrationUtils reads the language set from the raw json. Only when that set
 * contains CPP is a replacement returned, which keeps the option name cqse-friend-declaration and
 * changes its category. Every other profile gets the shared no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v133;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.Set;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion133Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_133;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// For C++ profiles, the friend declaration check moves from "Error-prone Practices" to "Design Flaws".
		Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		// The test is an exact match on the string CPP, so a profile using only C gets the no-op
		// result.
		if (analysisProfileLanguages.contains("CPP")) {
			return new JsonMigrator(
					new ConfigurationOptionReplacement(
							"cqse-friend-declaration", "Error-prone Practices", "cqse-friend-declaration",
							"Design Flaws")
			);
		}

		// Shared instance returned instead of an empty migration list.
		return JsonMigrator.NO_OP_MIGRATOR;
	}
}
