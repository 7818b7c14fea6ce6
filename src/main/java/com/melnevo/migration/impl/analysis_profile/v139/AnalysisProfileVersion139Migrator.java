/*
 * Supplies a fixed migration for version 139 made of two option replacements, one per model kind,
 * built into an immutable list and wrapped in one JsonMigrator; the input JSON and context are not
 * read.
 */
package com.melnevo.migration.impl.analysis_profile.v139;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion139Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_139;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// In each replacement the two option names differ only in their level wording, and the
		// category is Bad Practice on both sides; the two entries differ only by the parenthesised
		// model kind.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement(
						"Allowed Block Types on Top Level (Integration Model)",
						"Bad Practice",
						"Allowed Block Types on All Levels Below Root (Integration Model)",
						"Bad Practice"
				), new ConfigurationOptionReplacement(
				"Allowed Block Types on Top Level (Functional Model)",
				"Bad Practice",
				"Allowed Block Types on All Levels Below Root (Functional Model)",
				"Bad Practice"
		)
		);

		return new JsonMigrator(migrations);
	}
}
