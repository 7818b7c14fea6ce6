/*
 * Lists the ESLint and typescript-eslint check moves for version 159; each row keeps its check
 * name and changes only the category.
 */
package com.melnevo.migration.impl.analysis_profile.v159;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

public class V159ESLintUpdates {

	public static final List<ConfigurationOptionMigrationBase> MIGRATION_159_CHECK_MIGRATIONS = Arrays.asList(
		new ConfigurationOptionReplacement("no-unused-expressions","Possible Bugs","no-unused-expressions","Error-prone Practices"),
		new ConfigurationOptionReplacement("@typescript-eslint/no-implied-eval","Error-prone Practices","@typescript-eslint/no-implied-eval","Critical and Suspicious Statements"),
		new ConfigurationOptionReplacement("no-loop-func","Possible Bugs","no-loop-func","Error-prone Practices"),
		new ConfigurationOptionReplacement("@typescript-eslint/no-namespace","Modernization","@typescript-eslint/no-namespace","Bad Practice"),
		new ConfigurationOptionReplacement("no-restricted-imports","Architecture Violation","no-restricted-imports","Design Flaws"),
		new ConfigurationOptionReplacement("no-duplicate-imports","Bad Practice","no-duplicate-imports","Unused Code"),
		new ConfigurationOptionReplacement("@typescript-eslint/comma-dangle","Formatting","@typescript-eslint/comma-dangle","Compatibility")
	);
}
