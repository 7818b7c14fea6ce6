/*
 * Upgrades an analysis profile to version 208 by wrapping one ConfigurationOptionReplacement in a
 * JsonMigrator. getHandledVersion names the version this class answers for. getMigrator ignores
 * its json and context arguments and returns the same single step each time.
 */
package com.melnevo.migration.impl.analysis_profile.v208;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator for {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_208}. */
public class AnalysisProfileVersion208Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_208;
	}

	@NonNull
	@Override
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Handle renaming of cqse-abap-check-usage-released-apis-tier1
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement("cqse-abap-check-usage-released-apis-tier1",
						"cqse-abap-usage-of-released-apis", "Compatibility")
		);
		// Only three strings are passed here, against four in the 207 step, so this uses a
		// different constructor of ConfigurationOptionReplacement.
		return new JsonMigrator(migrations);
	}
}
