/*
 * Picks the migrator for version 179 analysis profiles by running the Swift conditional-statements
 * migration right away and comparing its output with the input. Unchanged text yields the shared
 * no-op migrator. Any change yields a migrator that carries the precomputed result.
 */
package com.melnevo.migration.impl.analysis_profile.v179;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion179Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_179;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Context context) throws MigrationException {
		String resultJson = V179ConditionalStatementsSwift.migrate(json);
		// Text equality decides here, so a run of the replacements that leaves the text identical
		// also counts as no change.
		if (resultJson.equals(json)) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		return new JsonMigratorWithKnownResult(resultJson);
	}

}
