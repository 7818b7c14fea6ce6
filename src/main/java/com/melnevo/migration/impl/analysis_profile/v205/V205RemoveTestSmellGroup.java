/*
 * Holds the table of replacements that moves options out of the "Test Smells" group. Each entry
 * keeps the option name and changes only the group, sending the option to groups such as "Possible
 * Bugs", "Naming", "Disabled Tests" or "Test Expressiveness". AnalysisProfileVersion205Migrator
 * copies the whole list into one migrator, so the entries are applied as a batch. Rule keys and
 * their parameter options move together: "java:S2699" and "customAssertionMethods (java:S2699)"
 * both go to "Test Expressiveness", and "private_unit_test" with its ".test_parent_classes" and
 * ".regex" options all go to "Disabled Tests".
 */
package com.melnevo.migration.impl.analysis_profile.v205;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Declares only static members, so it serves as a holder for the constant. The list is built once,
 * when the class is first initialised. Copying the list copies only references, so every migrator
 * built from it shares the same replacement objects.
 */
public class V205RemoveTestSmellGroup {
	/**
	 * Source group for almost every entry. Two entries start elsewhere: "php:S2699" is taken from
	 * "Assertions" and "S2925" from "Test Performance". A change to this constant therefore
	 * changes the source of every other entry at once.
	 */
	private static final String TEST_SMELLS = "Test Smells";

	/**
	 * Arrays.asList returns a fixed-size list backed by an array: add or remove throws
	 * UnsupportedOperationException, while set would replace an entry for every later caller, so
	 * the migrator works on a copy. Prefixed and bare keys are separate entries with their own
	 * targets: "java:S3415" goes to "Assertions" while "S3415" goes to "Test Expressiveness", and
	 * "java:S2187" and "S2187" both go to "Possible Bugs". The Java, PHP and Swift entries all
	 * live in this one list.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_205_CHECK_MIGRATIONS = Arrays.asList(
			// Java and PHP migrations
			new ConfigurationOptionReplacement(
					"cqse-missing-test-annotation", TEST_SMELLS, "cqse-missing-test-annotation", "Possible Bugs"),
			new ConfigurationOptionReplacement(
					"Annotation in JUnit test class missing: Test class name pattern", TEST_SMELLS,
					"Annotation in JUnit test class missing: Test class name pattern", "Possible Bugs"),
			new ConfigurationOptionReplacement(
					"cqse-unit-test-package-match", TEST_SMELLS, "cqse-unit-test-package-match",
					"Code Organization"),
			new ConfigurationOptionReplacement(
					"Test class name ending", TEST_SMELLS, "Test class name ending", "Code Organization"),
			new ConfigurationOptionReplacement(
					"cqse-test-class-naming-convention", TEST_SMELLS, "cqse-test-class-naming-convention", "Naming"),
			new ConfigurationOptionReplacement(
					"Test class naming convention: naming pattern", TEST_SMELLS,
					"Test class naming convention: naming pattern", "Naming"),
			new ConfigurationOptionReplacement(
					"cqse-avoid-calling-thread-sleep-in-tests", TEST_SMELLS,
					"cqse-avoid-calling-thread-sleep-in-tests", "Runtime Performance"),
			new ConfigurationOptionReplacement(
					"Avoid calling `Thread.sleep` inside test methods: Test class name pattern", TEST_SMELLS,
					"Avoid calling `Thread.sleep` inside test methods: Test class name pattern",
					"Runtime Performance"),
			new ConfigurationOptionReplacement(
					"cqse-junit-assert-with-multiple-conditions", TEST_SMELLS,
					"cqse-junit-assert-with-multiple-conditions", "Test Expressiveness"),
			new ConfigurationOptionReplacement("java:S3414", TEST_SMELLS, "java:S3414", "Code Organization"),
			new ConfigurationOptionReplacement("java:S2925", TEST_SMELLS, "java:S2925", "Runtime Performance"),
			new ConfigurationOptionReplacement("java:S1607", TEST_SMELLS, "java:S1607", "Disabled Tests"),
			new ConfigurationOptionReplacement("php:S1607", TEST_SMELLS, "php:S1607", "Disabled Tests"),
			new ConfigurationOptionReplacement("java:S3415", TEST_SMELLS, "java:S3415", "Assertions"),
			new ConfigurationOptionReplacement(
					"java:S6068", TEST_SMELLS, "java:S6068", "Test Expressiveness"),
			new ConfigurationOptionReplacement("java:S5803", TEST_SMELLS, "java:S5803", "Design Flaws"),
			new ConfigurationOptionReplacement(
					"java:S5777", TEST_SMELLS, "java:S5777", "Error-prone Practices"),
			new ConfigurationOptionReplacement(
					"java:S2186", TEST_SMELLS, "java:S2186", "Error-prone Practices"),
			new ConfigurationOptionReplacement("java:S2924", TEST_SMELLS, "java:S2924", "Unused Code"),
			new ConfigurationOptionReplacement(
					"java:S2188", TEST_SMELLS, "java:S2188", "Design Flaws"),
			new ConfigurationOptionReplacement(
					"java:S5790", TEST_SMELLS, "java:S5790", "Error-prone Practices"),
			new ConfigurationOptionReplacement(
					"java:S5786", TEST_SMELLS, "java:S5786", "Bad Practice"),
			new ConfigurationOptionReplacement(
					"java:S5810", TEST_SMELLS, "java:S5810", "Disabled Tests"),
			new ConfigurationOptionReplacement(
					"java:S5826", TEST_SMELLS, "java:S5826", "Possible Bugs"),
			new ConfigurationOptionReplacement(
					"java:S5969", TEST_SMELLS, "java:S5969", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S6073", TEST_SMELLS, "java:S6073", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"php:S5783", TEST_SMELLS, "php:S5783", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S5783", TEST_SMELLS, "java:S5783", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S5778", TEST_SMELLS, "java:S5778", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S5976", TEST_SMELLS, "java:S5976", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"php:S5899", TEST_SMELLS, "php:S5899", "Disabled Tests"),
			new ConfigurationOptionReplacement(
					"java:S2187", TEST_SMELLS, "java:S2187", "Possible Bugs"),
			new ConfigurationOptionReplacement(
					"TestClassNamePattern (java:S2187)", TEST_SMELLS, "TestClassNamePattern (java:S2187)",
					"Possible Bugs"),
			new ConfigurationOptionReplacement(
					"php:S2187", TEST_SMELLS, "php:S2187", "Possible Bugs"),
			new ConfigurationOptionReplacement(
					"java:S5973", TEST_SMELLS, "java:S5973", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S2699", TEST_SMELLS, "java:S2699", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"customAssertionMethods (java:S2699)", TEST_SMELLS,
					"customAssertionMethods (java:S2699)", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"php:S2699", "Assertions", "php:S2699", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S5977", TEST_SMELLS, "java:S5977", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"java:S3658", TEST_SMELLS, "java:S3658", "Test Expressiveness"),

			new ConfigurationOptionReplacement(
					"S3415", TEST_SMELLS, "S3415", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"S2699", TEST_SMELLS, "S2699", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"S2760", TEST_SMELLS, "S2760", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"S2187", TEST_SMELLS, "S2187", "Possible Bugs"),

			new ConfigurationOptionReplacement(
					"S2925", "Test Performance", "S2925", "Runtime Performance"),

			// Swift migrations
			new ConfigurationOptionReplacement(
					"balanced_xctest_lifecycle", TEST_SMELLS, "balanced_xctest_lifecycle", "Test Expressiveness"),
			new ConfigurationOptionReplacement("balanced_xctest_lifecycle.test_parent_classes",
					TEST_SMELLS, "balanced_xctest_lifecycle.test_parent_classes", "Test Expressiveness"),
			new ConfigurationOptionReplacement("empty_xctest_method", TEST_SMELLS, "empty_xctest_method",
					"Possible Bugs"),
			new ConfigurationOptionReplacement("empty_xctest_method.test_parent_classes", TEST_SMELLS,
					"empty_xctest_method.test_parent_classes", "Possible Bugs"),
			new ConfigurationOptionReplacement("private_unit_test", TEST_SMELLS, "private_unit_test",
					"Disabled Tests"),
			new ConfigurationOptionReplacement("private_unit_test.test_parent_classes", TEST_SMELLS,
					"private_unit_test.test_parent_classes", "Disabled Tests"),
			new ConfigurationOptionReplacement("private_unit_test.regex", TEST_SMELLS, "private_unit_test.regex",
					"Disabled Tests"),
			new ConfigurationOptionReplacement(
					"quick_discouraged_focused_test", TEST_SMELLS, "quick_discouraged_focused_test",
					"Disabled Tests"),
			new ConfigurationOptionReplacement(
					"quick_discouraged_pending_test", TEST_SMELLS, "quick_discouraged_pending_test",
					"Disabled Tests"),
			new ConfigurationOptionReplacement("single_test_class", TEST_SMELLS, "single_test_class",
					"Code Organization"),
			new ConfigurationOptionReplacement("single_test_class.test_parent_classes", TEST_SMELLS,
					"single_test_class.test_parent_classes", "Code Organization"),
			new ConfigurationOptionReplacement(
					"test_case_accessibility", TEST_SMELLS, "test_case_accessibility", "Test Expressiveness"),
			new ConfigurationOptionReplacement("test_case_accessibility.allowed_prefixes", TEST_SMELLS,
					"test_case_accessibility.allowed_prefixes", "Test Expressiveness"),
			new ConfigurationOptionReplacement("test_case_accessibility.test_parent_classes",
					TEST_SMELLS, "test_case_accessibility.test_parent_classes", "Test Expressiveness"),
			new ConfigurationOptionReplacement(
					"xct_specific_matcher", TEST_SMELLS, "xct_specific_matcher", "Test Expressiveness"),
			new ConfigurationOptionReplacement("xct_specific_matcher.matchers", TEST_SMELLS,
					"xct_specific_matcher.matchers", "Test Expressiveness"),

			new ConfigurationOptionReplacement(
					"CL_SAUNIT_LEGACY_CI_CHECK_CONV[ListCmd](W)", TEST_SMELLS,
					"CL_SAUNIT_LEGACY_CI_CHECK_CONV[ListCmd](W)", "Discouraged APIs"),
			new ConfigurationOptionReplacement(
					"CL_SAUNIT_LEGACY_CI_CHECK_CONV[MethEmpty](W)", TEST_SMELLS,
					"CL_SAUNIT_LEGACY_CI_CHECK_CONV[MethEmpty](W)", "Possible Bugs"),
			new ConfigurationOptionReplacement(
					"CL_SAUNIT_LEGACY_CI_CHECK_CONV[Dialog](W)", TEST_SMELLS, "CL_SAUNIT_LEGACY_CI_CHECK_CONV[Dialog](W)",
					"Discouraged APIs"),
			new ConfigurationOptionReplacement(
					"CL_SAUNIT_LEGACY_CI_CHECK[Info](N)", TEST_SMELLS, "CL_SAUNIT_LEGACY_CI_CHECK[Info](N)",
					"Discouraged APIs"),
			new ConfigurationOptionReplacement(
					"CL_SAUNIT_LEGACY_CI_CHECK[Tolerable](W)", TEST_SMELLS, "CL_SAUNIT_LEGACY_CI_CHECK[Tolerable](W)",
					"Discouraged APIs"),

			new ConfigurationOptionReplacement(
					"cqse.hism.hisl_0023", TEST_SMELLS, "cqse.hism.hisl_0023", "Test Expressiveness"));
}
