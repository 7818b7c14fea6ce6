/*
 * Builds, once at class load, the ordered list of golangci-lint option changes applied by the
 * version 222 migrator. Each entry either deletes an option key from a named group or replaces an
 * old key with a new key in the same group. The list holds 31 deletions followed by 7
 * replacements: whole linters first, then sub-options generated from name lists, then single
 * obsolete flags, then renamed keys.
 */
package com.melnevo.migration.impl.analysis_profile.v222;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.ArrayList;
import java.util.List;

/**
 * Update script for the golangci-lint options.
 */
public class V222GoLangCiLintV2Updates {

	/**
	 * Filled by createMigrations when the class initializes, so it is complete before any migrator
	 * can read it.
	 */
	public static final List<IJsonMigration> MIGRATIONS = createMigrations();

	private static List<IJsonMigration> createMigrations() {
		List<IJsonMigration> migrations = new ArrayList<>();

		migrations.add(new ConfigurationOptionDeletion("golang.gosimple", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.gosimple.checks", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.stylecheck", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.stylecheck.checks", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.tenv", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.tenv.all", "Bad Practice"));
		// The wsl toggle sits in Formatting, unlike the removed linters above, which sit in Bad
		// Practice. Its sub-options are deleted from Formatting too.
		migrations.add(new ConfigurationOptionDeletion("golang.wsl", "Formatting"));

		for (var wslOption : List.of("allow-assign-and-anything", "allow-assign-and-call", "allow-cuddle-declarations",
				"allow-cuddle-with-calls", "allow-cuddle-with-rhs", "allow-multiline-assign",
				"allow-separated-leading-comment", "allow-trailing-comment", "error-variable-names",
				"force-case-trailing-whitespace", "force-err-cuddling", "force-short-decl-cuddling", "strict-append"))
		{
			// Keys are formed by prefixing each name, so strict-append becomes
			// golang.wsl.strict-append. The thirteen names give thirteen deletions.
			migrations.add(new ConfigurationOptionDeletion("golang.wsl." + wslOption, "Formatting"));
		}

		for (var removedOption : List.of("dot-import-whitelist", "http-status-code-whitelist", "initialisms")) {
			// The same prefixing applies here, so initialisms becomes
			// golang.stylecheck.initialisms, deleted from Bad Practice.
			migrations.add(new ConfigurationOptionDeletion("golang.stylecheck." + removedOption, "Bad Practice"));
		}

		// From here on, each deletion targets a different linter, so the group is spelled out per
		// entry.
		migrations.add(new ConfigurationOptionDeletion("golang.asasalint.ignore-test", "Error-prone Practices"));
		migrations.add(new ConfigurationOptionDeletion("golang.cyclop.skip-tests", "Complexity"));
		migrations.add(new ConfigurationOptionDeletion("golang.exhaustive.check-generated", "Bad Practice"));
		migrations.add(new ConfigurationOptionDeletion("golang.gci.skip-generated", "Member Ordering"));
		migrations.add(new ConfigurationOptionDeletion("golang.goconst.ignore-tests", "Redundant Literals"));
		migrations.add(new ConfigurationOptionDeletion("golang.gosec.exclude-generated",
				"Critical and Suspicious Statements"));
		migrations.add(new ConfigurationOptionDeletion("golang.gosmopolitan.ignore-tests", "Error-prone Practices"));
		migrations.add(new ConfigurationOptionDeletion("golang.revive.ignore-generated-header", "Modernization"));

		// Replacements keep the group and change only the key. For example,
		// golang.goconst.ignore-strings in Redundant Literals becomes
		// golang.goconst.ignore-string-values in the same group.
		migrations.add(new ConfigurationOptionReplacement("golang.goconst.ignore-strings", "Redundant Literals",
				"golang.goconst.ignore-string-values", "Redundant Literals"));
		migrations.add(new ConfigurationOptionReplacement("golang.misspell.ignore-words", "Comment Quality",
				"golang.misspell.ignore-rules", "Comment Quality"));
		migrations.add(new ConfigurationOptionReplacement("golang.predeclared.q", "Name Shadowing",
				"golang.predeclared.qualified-name", "Name Shadowing"));
		// The four wrapcheck keys move from camel case to hyphenated names, so ignoreSigs becomes
		// ignore-sigs.
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignoreSigs", "Imprecise Handling",
				"golang.wrapcheck.ignore-sigs", "Imprecise Handling"));
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignoreSigRegexps", "Imprecise Handling",
				"golang.wrapcheck.ignore-sig-regexps", "Imprecise Handling"));
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignorePackageGlobs", "Imprecise Handling",
				"golang.wrapcheck.ignore-package-globs", "Imprecise Handling"));
		migrations.add(new ConfigurationOptionReplacement("golang.wrapcheck.ignoreInterfaceRegexps", "Imprecise Handling",
				"golang.wrapcheck.ignore-interface-regexps", "Imprecise Handling"));
		return migrations;
	}

}
