/*
 * Builds the version-130 profile migration for Clang-Tidy in two steps. First come the data-driven
 * renames of check names to ids, read from the clang-tidy folder for version 130. Then the fixed
 * option renamings from V130ClangTidyCheckNames follow, so in the combined JsonMigrator list they
 * come after the id renames.
 */
package com.melnevo.migration.impl.analysis_profile.v130;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion130Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	private static final String CLANG_TIDY_MIGRATIONS_LOCATION = "/META-INF/migrations/clang-tidy/";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_130;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Adjusts the Clang-Tidy check names and check options that are stored in the analysis profile
		List<IJsonMigration> migrations = DataDrivenFindingMigration.migrateFromReadableNameToIds(
				AnalysisProfileVersion130Migrator.class, CLANG_TIDY_MIGRATIONS_LOCATION, 130);
		// Appends straight into the list returned above, with no copy, so that list must accept
		// additions or addAll throws UnsupportedOperationException.
		migrations.addAll(V130ClangTidyCheckNames.CHECK_OPTION_RENAMING);

		return new JsonMigrator(migrations);
	}

}
