/*
 * Builds a fixed list of JSON migrations that delete fourteen configuration options across four
 * analysis groups and then rename two Formatting options, and wraps the list in a JsonMigrator.
 * Neither the input string nor the context is read, so every profile gets the same migrations.
 */
package com.melnevo.migration.impl.analysis_profile.v176;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles of version 176. Deletes several configuration
 * options and performs two option replacements in `Formatting`:
 *
 * <ul>
 * <li>`multiline_parameters.allowsSingleLine` →
 * `multiline_parameters.allows_single_line`</li>
 * <li>`opening_brace.allowMultilineFunc` →
 * `opening_brace.allow_multiline_func`</li>
 * </ul>
 *
 */
public class AnalysisProfileVersion176Migrator implements IJsonFileMigrator<Context> {

	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_176;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String originalJsonString, Context context) {
		// Deletions are added before the two replacements; each entry pairs an option name with
		// the analysis group it is removed from.
		List<IJsonMigration> migrations = new ArrayList<>();
		// The dotted "custom_rules.user-defined" key and the plain "custom_rules" key are listed
		// separately, one deletion each.
		migrations.add(new ConfigurationOptionDeletion("custom_rules.user-defined", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("custom_rules", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("file_header.forbidden_pattern", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("file_header.forbidden_string", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("file_header.required_pattern", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("file_header.required_string", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("number_separator.minimum_fraction_length", "Bad Practice"));
		// The three inclusive_language options belong to Naming, not Bad Practice, so they carry
		// that group name.
		migrations.add(new ConfigurationOptionDeletion("inclusive_language.additional_terms", "Naming"));
		migrations.add(new ConfigurationOptionDeletion("inclusive_language.override_terms", "Naming"));
		migrations.add(new ConfigurationOptionDeletion("inclusive_language.override_allowed_terms", "Naming"));
		migrations.add(new ConfigurationOptionDeletion("expiring_todo.approaching_expiry_severity", "Task Tags"));
		migrations.add(new ConfigurationOptionDeletion("expiring_todo.reached_or_passed_expiry_severity", "Task Tags"));
		// The private_unit_test error and warning options are removed from Test Smells, the last
		// group with deletions.
		migrations.add(new ConfigurationOptionDeletion("private_unit_test.error", "Test Smells"));
		migrations.add(new ConfigurationOptionDeletion("private_unit_test.warning", "Test Smells"));

		// Both renames keep the option in Formatting and turn only the camelCase part after the
		// dot into snake_case, e.g. allowsSingleLine becomes allows_single_line.
		migrations.add(new ConfigurationOptionReplacement("multiline_parameters.allowsSingleLine",
				"multiline_parameters.allows_single_line", "Formatting"));
		migrations.add(new ConfigurationOptionReplacement("opening_brace.allowMultilineFunc",
				"opening_brace.allow_multiline_func", "Formatting"));

		// Each call returns a new migrator holding all sixteen migrations.
		return new JsonMigrator(migrations);
	}

}
