package com.melnevo.migration.impl.analysis_profile.v130;

import java.util.List;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;

/** The renamings of Clang-Tidy check options in version 130, read from the clang-tidy migration data. */
public final class V130ClangTidyCheckNames {

	/**
	 * Renames the check options; tab separated lines of old option name, new option name and analysis group in
	 * {@code /META-INF/migrations/clang-tidy/check-option-renaming-130.tsv}.
	 */
	public static final List<IJsonMigration> CHECK_OPTION_RENAMING = DataDrivenFindingMigration.migrationsFromData(
			V130ClangTidyCheckNames.class, "/META-INF/migrations/clang-tidy/check-option-renaming-130.tsv", 3,
			columns -> new ConfigurationOptionReplacement(columns[0], columns[1], columns[2]));

	private V130ClangTidyCheckNames() {
		// constants only
	}
}
