/*
 * Returns a JsonMigrator with a single ConfigurationOptionDeletion, built the same way for any
 * input because neither the JSON string nor the context is read.
 */
package com.melnevo.migration.impl.analysis_profile.v177;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles of version 177. Deletes the
 * `@typescript-eslint/no-redundant-type-constituents` rule under `Possible
 * Bugs`.
 *
 */
public class AnalysisProfileVersion177Migrator implements IJsonFileMigrator<Context> {

	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_177;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String originalJsonString, Context context) {
		// The option name includes the @typescript-eslint/ scope prefix as part of the key.
		ConfigurationOptionDeletion migration = new ConfigurationOptionDeletion(
				"@typescript-eslint/no-redundant-type-constituents", "Possible Bugs");

		// List.of gives an immutable one-element list, so adding migrations later means building
		// the list with more elements rather than calling add.
		List<IJsonMigration> migrations = List.of(migration);

		return new JsonMigrator(migrations);
	}

}
