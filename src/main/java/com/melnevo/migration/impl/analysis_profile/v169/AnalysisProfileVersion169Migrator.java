/*
 * Supplies the version-169 step for analysis profiles: two option renames, both paired with "Bad
 * Practice", applied through one JsonMigrator for every profile.
 */
package com.melnevo.migration.impl.analysis_profile.v169;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion169Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_169;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// List.of keeps this order, so the simple-ternary rename comes before the single-line
		// rename; each entry maps one old option name to a new one and passes the same "Bad
		// Practice" string.
		List<IJsonMigration> migrations = List.of(new ConfigurationOptionReplacement(
				"Allow only simple ternary operators", "Allow non-nested simple ternary operators", "Bad Practice"),
				new ConfigurationOptionReplacement("Allow only single-line ternary expressions",
						"Allow single-line non-nested ternary expressions", "Bad Practice"));
		return new JsonMigrator(migrations);
	}

}
