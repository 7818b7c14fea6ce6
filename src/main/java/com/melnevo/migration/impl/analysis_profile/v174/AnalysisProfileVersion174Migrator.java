package com.melnevo.migration.impl.analysis_profile.v174;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles of version 174. If any of `Cross Component
 * Clones`, `Cross Component Clone Coverage` or `Intra Component Clone
 * Coverage` in the `Code Clones` group is enabled, the option `Clones` is set
 * to `off`. Otherwise the profile stays unchanged.
 *
 */
public class AnalysisProfileVersion174Migrator implements IJsonFileMigrator<Context> {

	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_174;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String originalJsonString, Context context) throws MigrationException {
		// Returns the original text unchanged when the Code Clones group is missing or no
		// cross-component option is on, so a String comparison is enough to detect "nothing to
		// do".
		String migratedJson = V174CrossComponentClone.migrate(originalJsonString);

		// Equal text means no migration is needed, so the shared no-op migrator is returned
		// instead of rewriting the profile.
		if (migratedJson.equals(originalJsonString)) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		// The whole migrated profile is already known, so it is handed over as the final result.
		return new JsonMigratorWithKnownResult(migratedJson);
	}

}
