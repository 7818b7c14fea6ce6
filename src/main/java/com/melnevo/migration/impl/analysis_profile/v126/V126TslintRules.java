package com.melnevo.migration.impl.analysis_profile.v126;

import java.util.List;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;

/**
 * The migrations of the TSLint rules of version 125 profiles when ESLint replaces TSLint, read from the tab separated
 * data files in {@value #LOCATION}.
 */
public final class V126TslintRules {

	/** Where the data files lie on the classpath. */
	private static final String LOCATION = "/META-INF/migrations/tslint/";

	/** Removes the rules that ESLint has no counterpart for; lines of rule name and analysis group. */
	public static final List<IJsonMigration> MIGRATION_125_REMOVED_RULES_MIGRATIONS = DataDrivenFindingMigration
			.migrationsFromData(V126TslintRules.class, LOCATION + "removed-rules-125.tsv", 2,
					columns -> new ConfigurationOptionDeletion(columns[0], columns[1]));

	/** Renames rules to their ESLint counterparts; lines of TSLint rule, ESLint rule and analysis group. */
	public static final List<IJsonMigration> MIGRATION_125_REPLACED_RULES_MIGRATIONS = DataDrivenFindingMigration
			.migrationsFromData(V126TslintRules.class, LOCATION + "replaced-rules-125.tsv", 3,
					columns -> new ConfigurationOptionReplacement(columns[0], columns[1], columns[2]));

	private V126TslintRules() {
		// constants only
	}
}
