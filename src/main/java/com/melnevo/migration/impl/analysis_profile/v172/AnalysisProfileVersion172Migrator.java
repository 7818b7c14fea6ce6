/*
 * Supplies the version-172 step for analysis profiles. It computes the migrated JSON up front with
 * the code-clone group merge and returns a migrator that already carries that result.
 */
package com.melnevo.migration.impl.analysis_profile.v172;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Merges duplicate <code>code_clones_groups</code> lists of the analysis profiles.
 */
public class AnalysisProfileVersion172Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_172;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) throws MigrationException {
		// The next step compares by exact string equality, so a merge that only changes formatting
		// still counts as a change.
		String resultJson = AnalysisProfileMigrationUtils.mergeDuplicateCodeClonesGroups(json);

		// If the merge changes nothing, the shared no-op migrator is returned instead of a
		// migrator holding an identical string.
		if (resultJson.equals(json)) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		return new JsonMigratorWithKnownResult(resultJson);
	}
}
