/*
 * Defines the migration step for analysis profile version 157. getMigrator returns a JsonMigrator
 * over one ConfigurationOptionReplacement, built from two long descriptive strings and "Bad
 * Practice".
 */
package com.melnevo.migration.impl.analysis_profile.v157;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion157Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_157;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {

		// The two strings share the suffix ": Allow names from sub-packages" and differ only in
		// the text before it. List.of keeps the list unmodifiable.
		List<IJsonMigration> migrations = List.of(new ConfigurationOptionReplacement("Name from java.lang used: Allow names from sub-packages",
				"Type uses name from java.lang: Allow names from sub-packages", "Bad Practice"));

		return new JsonMigrator(migrations);
	}
}
