/*
 * Hands back a JsonMigrator holding one ConfigurationOptionReplacement that renames an option in
 * the Code Clones group; the JSON string and context are not consulted, so every profile gets the
 * same migration.
 */
package com.melnevo.migration.impl.analysis_profile.v178;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles of version 178. Renames the configuration option
 * `"Cross Component Clones: Architecture filename"` to
 * `"Component-based Clone Analysis: Architecture filename"`.
 *
 */
public class AnalysisProfileVersion178Migrator implements IJsonFileMigrator<Context> {

	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_178;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String originalJsonString, Context context) {
		// Only the text before the colon changes; the "Architecture filename" suffix is kept, so
		// the two names differ only in their prefix.
		ConfigurationOptionReplacement replacement = new ConfigurationOptionReplacement(
				"Cross Component Clones: Architecture filename",
				"Component-based Clone Analysis: Architecture filename", "Code Clones");
		// Uses the single-migration JsonMigrator constructor rather than a list, as the version
		// 173 migrator does.
		return new JsonMigrator(replacement);
	}
}
