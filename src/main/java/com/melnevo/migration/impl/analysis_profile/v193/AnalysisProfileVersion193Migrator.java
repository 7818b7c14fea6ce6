/*
 * Builds the version 193 migration step, which renames ten JavaScript naming options in the
 * "Naming" group to their JavaScript/TypeScript names. getHandledVersion pairs the migrator with
 * the version 193 constant. getMigrator does not read its input text or context and returns a
 * JsonMigrator over the same fixed replacement list on every call.
 */
package com.melnevo.migration.impl.analysis_profile.v193;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 193. */
public class AnalysisProfileVersion193Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_193;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context) {
		// One shared group string points all ten replacements at the same group, so changing it
		// here moves every rename at once.
		String analysisGroup = "Naming";
		// Each entry takes the old option name, the new name and the group; the new name inserts
		// "/TypeScript" after "JavaScript", so "Regex for JavaScript classes" becomes "Regex for
		// JavaScript/TypeScript classes". List.of gives an unmodifiable list and rejects null
		// entries.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement("JavaScript naming conventions", "JavaScript/TypeScript naming conventions", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript attributes", "Regex for JavaScript/TypeScript attributes", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript classes", "Regex for JavaScript/TypeScript classes", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript constants", "Regex for JavaScript/TypeScript constants", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript function parameters", "Regex for JavaScript/TypeScript function parameters", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript functional components", "Regex for JavaScript/TypeScript functional components", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript functions", "Regex for JavaScript/TypeScript functions", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript global variables", "Regex for JavaScript/TypeScript global variables", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript local variables", "Regex for JavaScript/TypeScript local variables", analysisGroup),
				new ConfigurationOptionReplacement("Regex for JavaScript namespaces", "Regex for JavaScript/TypeScript namespaces", analysisGroup)
		);
		return new JsonMigrator(migrations);
	}
}
