/*
 * Defines the migration step for analysis profile version 155. getMigrator returns a JsonMigrator
 * over one ConfigurationOptionReplacement built from three strings, whose last string is "Naming".
 */
package com.melnevo.migration.impl.analysis_profile.v155;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion155Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_155;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {

		// The first two strings differ only in "start_lowercase" versus "start_with_lowercase".
		// List.of makes the one-element list unmodifiable.
		List<IJsonMigration> migrations = List.of(new ConfigurationOptionReplacement("identifier_name.validates_start_lowercase", "identifier_name.validates_start_with_lowercase", "Naming"));

		return new JsonMigrator(migrations);
	}
}
