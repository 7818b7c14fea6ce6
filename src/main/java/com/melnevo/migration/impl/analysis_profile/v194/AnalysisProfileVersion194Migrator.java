/*
 * Builds the version 194 migration step, which applies only when "ABAP" is among the languages the
 * profile uses. getMigrator reads the languages from the profile JSON and returns either a single
 * option replacement or the shared no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v194;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.Set;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 194. */
public class AnalysisProfileVersion194Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_194;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// The language lookup may throw MigrationException, which getMigrator passes on to its
		// caller.
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);
		if (languages.contains("ABAP")) {
			// The same option name "strict_sql" appears on both sides, first with "Possible Bugs"
			// and then with "Bad Practice", so the name stays while the group changes; a true flag
			// is passed as the last argument.
			return new JsonMigrator(
					new ConfigurationOptionReplacement("strict_sql", "Possible Bugs", "strict_sql", "Bad Practice", true)
			);
		}
		return JsonMigrator.NO_OP_MIGRATOR;
	}
}
