/*
 * Defines the migration step for analysis profile version 152. getMigrator returns a JsonMigrator
 * over a list of two ConfigurationOptionReplacement steps, and each step takes four strings.
 */
package com.melnevo.migration.impl.analysis_profile.v152;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion152Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_152;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		List<IJsonMigration> migrations = new ArrayList<>();
		// The first and third strings differ only in the phrase "functional-code-block" versus
		// "statement-block". The second and fourth strings are the same, "Bad Practice".
		migrations.add(new ConfigurationOptionReplacement("cqse-no-data-declaration-in-functional-code-block",
				"Bad Practice", "cqse-no-data-declaration-in-statement-block", "Bad Practice"));
		// This second replacement follows the same pattern with readable names, both paired with
		// "VW ABAP Coding Guideline". It is added after the first one, so the list keeps that
		// order.
		migrations.add(new ConfigurationOptionReplacement("No data declarations in functional code blocks",
				"VW ABAP Coding Guideline", "No data declarations in statement blocks", "VW ABAP Coding Guideline"));

		return new JsonMigrator(migrations);
	}
}
