/*
 * Upgrades an analysis profile to version 210 with one JSON migration that deletes an option from
 * a named analysis group. getHandledVersion names the version. getMigrator returns a new
 * JsonMigrator over a fixed one-element list on every call, ignoring its json and context
 * arguments.
 */
package com.melnevo.migration.impl.analysis_profile.v210;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator for {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_210}. */
public class AnalysisProfileVersion210Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_210;
	}

	@NonNull
	@Override
	public IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Handle removal of the premium-boostForeachError option
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionDeletion("premium-boostForeachError", "Possible Bugs")
		);
		// The declared return type is the IJsonMigrator interface, while a concrete JsonMigrator
		// is what gets built.
		return new JsonMigrator(migrations);
	}
}
