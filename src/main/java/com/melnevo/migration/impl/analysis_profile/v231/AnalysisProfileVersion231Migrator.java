package com.melnevo.migration.impl.analysis_profile.v231;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrates version 230 of the analysis profile JSON to version 231. Findings are identified by an {@code id} instead of
 * a user-visible option text. These differences have to be accounted for in the migration.
 */
public class AnalysisProfileVersion231Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_231;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Readable-name-to-ID migrations come first, so the replacements below already see the
		// ID-based option names.
		List<IJsonMigration> migrations = new ArrayList<>(DataDrivenFindingMigration
				.migrateFromReadableNameToIds(CheckRegistry.class, "/META-INF/migrations/internal-checks/", 231));

		// further migrations related to the internal checks
		migrations.add(new ConfigurationOptionReplacement("cqse-cpp-struct-typedef-naming",
				"Bad Practice", "cqse-cpp-struct-typedef-naming", "Naming"));
		// Like the entry above, this only moves the option to another group and keeps its ID.
		migrations.add(new ConfigurationOptionReplacement("cqse-cpp-dont-use-require-macros",
				"Bad Practice", "cqse-cpp-dont-use-require-macros", "Discouraged APIs"));
		return new JsonMigrator(migrations);
	}
}
