/*
 * Renames four line_length options in the Bad Practice group by replacing the spaces after the dot
 * with underscores, e.g. line_length.ignores urls becomes line_length.ignores_urls. The
 * replacements are returned in a JsonMigrator without being applied here.
 */
package com.melnevo.migration.impl.analysis_profile.v162;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrator from {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_162} to {@link
 * EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_163}.
 */
public class AnalysisProfileVersion162Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_162;
	}

	/**
	 * Unlike the 160 and 163 migrators, nothing is run against the JSON here; the returned
	 * JsonMigrator only carries the four replacements, and the same four are built for every
	 * input.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		List<IJsonMigration> migrations = new ArrayList<>();

		// Arguments are the old option name, the new option name and the group name; all four
		// renames use Bad Practice.
		migrations.add(new ConfigurationOptionReplacement(
				"line_length.ignores urls", "line_length.ignores_urls", "Bad Practice"));
		migrations.add(new ConfigurationOptionReplacement(
				"line_length.ignores function declarations", "line_length.ignores_function_declarations",
				"Bad Practice"));
		migrations.add(new ConfigurationOptionReplacement(
				"line_length.ignores comments", "line_length.ignores_comments", "Bad Practice"));
		migrations.add(new ConfigurationOptionReplacement(
				"line_length.ignores interpolated strings", "line_length.ignores_interpolated_strings",
				"Bad Practice"));

		return new JsonMigrator(migrations);
	}

}
