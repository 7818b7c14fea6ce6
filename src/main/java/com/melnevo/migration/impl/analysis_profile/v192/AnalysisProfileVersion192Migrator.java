/*
 * Supplies the migration step for analysis profile version 192: getHandledVersion ties this
 * migrator to that version constant, and getMigrator wraps two configuration option deletions,
 * both in the group "Code review", in a JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v192;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 192. */
public class AnalysisProfileVersion192Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_192;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The step is fixed: getMigrator reads neither the JSON text nor the context, so every
		// profile gets the same two deletions in this order.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionDeletion("Disable browser-based rating", "Code review"),
				new ConfigurationOptionDeletion("Read in-file ratings", "Code review")
		);
		return new JsonMigrator(migrations);
	}
}
