/*
 * Holds the check and option moves for version 158 profiles as four public lists, grouped by tool,
 * which AnalysisProfileVersion158Migrator appends to one migration list. Each
 * ConfigurationOptionReplacement row gives a name and category, followed by a second name and
 * category. In every row but one the two names match, so the row only shifts the entry to another
 * category. The lists come from Arrays.asList, so they are fixed-size, and add or remove throws
 * UnsupportedOperationException.
 */
package com.melnevo.migration.impl.analysis_profile.v158;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.Arrays;
import java.util.List;

/**
 * Various findings check configuration options updates.
 *
 * <p>Note: Please always use the most recent name of the check (see checks page in the Findings Catalog).</p>
 */
public class V158VariousUpdates {

	/**
	 * Shared source category for the six SonarLint rows that leave it, and all six go to
	 * Discouraged APIs; holding it in one constant keeps the six spellings the same.
	 */
	public static final String DEPRECATED_CRITICAL_APIS = "Deprecated/Critical APIs";

	/**
	 * Rows for options follow their check and repeat its source and target category, so an option
	 * such as Maximum case block length moves with cqse-switch-case-block-length from Bad Practice
	 * to Complexity. The only row whose name changes is the unwanted-imports patterns option, and
	 * there only the letter case differs: Java Unwanted Imports: Patterns becomes Java unwanted
	 * imports: patterns. Checks move both ways between Bad Practice and Error-prone Practices:
	 * cqse-var-keyword moves into Bad Practice, while cqse-goto-other-blocks-or-backwards moves
	 * out of it.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_INTERNAL_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionReplacement("cqse-var-keyword","Error-prone Practices", "cqse-var-keyword","Bad Practice"),
			new ConfigurationOptionReplacement("Allow var keyword for built in types","Error-prone Practices","Allow var keyword for built in types","Bad Practice"),
			new ConfigurationOptionReplacement("Allow var keyword when type is apparent","Error-prone Practices","Allow var keyword when type is apparent","Bad Practice"),

			new ConfigurationOptionReplacement("cqse-public-class-attribute","Bad Practice", "cqse-public-class-attribute","Design Flaws"),
			new ConfigurationOptionReplacement("Annotation filter for public fields","Bad Practice", "Annotation filter for public fields","Design Flaws"),
			new ConfigurationOptionReplacement("Allow non-static final fields","Bad Practice", "Allow non-static final fields","Design Flaws"),

			new ConfigurationOptionReplacement("cqse-unwanted-import","Design Flaws", "cqse-unwanted-import","Discouraged APIs"),
			new ConfigurationOptionReplacement("Java Unwanted Imports: Patterns","Design Flaws", "Java unwanted imports: patterns","Discouraged APIs"),

			new ConfigurationOptionReplacement("cqse-deprecated-annotation","Bad Practice", "cqse-deprecated-annotation","Discouraged APIs"),

			new ConfigurationOptionReplacement("cqse-switch-case-block-length","Bad Practice", "cqse-switch-case-block-length","Complexity"),
			new ConfigurationOptionReplacement("Maximum case block length","Bad Practice", "Maximum case block length","Complexity"),

			new ConfigurationOptionReplacement("cqse-avoid-calling-thread-sleep-in-tests","Performance", "cqse-avoid-calling-thread-sleep-in-tests","Test Smells"),
			new ConfigurationOptionReplacement("Avoid calling `Thread.sleep` inside test methods: Test class name pattern","Performance", "Avoid calling `Thread.sleep` inside test methods: Test class name pattern","Test Smells"),

			new ConfigurationOptionReplacement("cqse-correct-assert-that-assertions","Error-prone Practices", "cqse-correct-assert-that-assertions","Assertions"),
			new ConfigurationOptionReplacement("cqse-goto-other-blocks-or-backwards","Bad Practice", "cqse-goto-other-blocks-or-backwards","Error-prone Practices"),
			new ConfigurationOptionReplacement("cqse-do-not-use-suppress-message-attribute","Disabled Tests", "cqse-do-not-use-suppress-message-attribute","Bad Practice"),
			new ConfigurationOptionReplacement("cqse-avoid-object-reference-comparison-with-self","Error-prone Practices", "cqse-avoid-object-reference-comparison-with-self","Possible Bugs"),
			new ConfigurationOptionReplacement("cqse-switch-must-have-default","Bad Practice", "cqse-switch-must-have-default","Error-prone Practices"),
			new ConfigurationOptionReplacement("Ignore missing default cases of switch statements","Bad Practice", "Ignore missing default cases of switch statements","Error-prone Practices")
	);

	/**
	 * SonarLint rule keys carry a language prefix, java: or php:, so each rule key is its own row.
	 * The Exclude (java:S1191) option follows java:S1191 from the shared deprecated-APIs category
	 * to Discouraged APIs.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_SONARLINT_MIGRATIONS = Arrays.asList(
		new ConfigurationOptionReplacement("java:S1116","Formatting","java:S1116","Bad Practice"),
		new ConfigurationOptionReplacement("java:S1104","Error-prone Practices","java:S1104","Design Flaws"),
		new ConfigurationOptionReplacement("java:S1700","Design Flaws","java:S1700","Naming"),
		new ConfigurationOptionReplacement("java:S1168","Error-prone Practices","java:S1168","Design Flaws"),

		new ConfigurationOptionReplacement("java:S1191", DEPRECATED_CRITICAL_APIS,"java:S1191","Discouraged APIs"),
		new ConfigurationOptionReplacement("Exclude (java:S1191)", DEPRECATED_CRITICAL_APIS,"Exclude (java:S1191)","Discouraged APIs"),

		new ConfigurationOptionReplacement("java:S2112", DEPRECATED_CRITICAL_APIS,"java:S2112","Discouraged APIs"),
		new ConfigurationOptionReplacement("java:S2143", DEPRECATED_CRITICAL_APIS,"java:S2143","Discouraged APIs"),
		new ConfigurationOptionReplacement("java:S3014", DEPRECATED_CRITICAL_APIS,"java:S3014","Discouraged APIs"),

		new ConfigurationOptionReplacement("php:S2001", DEPRECATED_CRITICAL_APIS,"php:S2001","Discouraged APIs")
	);

	/**
	 * The same three moves as java:S1116, java:S1104 and java:S1168 above, keyed by bare rule
	 * numbers without the java: prefix.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_SONARLINT_CS_MIGRATIONS = Arrays.asList(
		new ConfigurationOptionReplacement("S1116","Formatting","S1116","Bad Practice"),
		new ConfigurationOptionReplacement("S1104","Error-prone Practices","S1104","Design Flaws"),
		new ConfigurationOptionReplacement("S1168","Error-prone Practices","S1168","Design Flaws")
	);

	/**
	 * cert-dcl50-cpp moves from Bad Practice to Potential Injection. The other eight rows all go
	 * to Critical and Suspicious Statements: seven insecureAPI checks come from Discouraged APIs,
	 * and FloatLoopCounter comes from Possible Bugs.
	 */
	public static final List<ConfigurationOptionMigrationBase> MIGRATION_158_CLANG_TIDY_MIGRATIONS = Arrays.asList(
			new ConfigurationOptionReplacement("cert-dcl50-cpp","Bad Practice", "cert-dcl50-cpp", "Potential Injection"),
			new ConfigurationOptionReplacement("clang-analyzer-security.FloatLoopCounter","Possible Bugs", "clang-analyzer-security.FloatLoopCounter", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.bzero","Discouraged APIs", "clang-analyzer-security.insecureAPI.bzero", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.strcpy","Discouraged APIs", "clang-analyzer-security.insecureAPI.strcpy", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.bcmp","Discouraged APIs", "clang-analyzer-security.insecureAPI.bcmp", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.bcopy","Discouraged APIs", "clang-analyzer-security.insecureAPI.bcopy", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.vfork","Discouraged APIs", "clang-analyzer-security.insecureAPI.vfork", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.getpw","Discouraged APIs", "clang-analyzer-security.insecureAPI.getpw", "Critical and Suspicious Statements"),
			new ConfigurationOptionReplacement("clang-analyzer-security.insecureAPI.DeprecatedOrUnsafeBufferHandling","Discouraged APIs", "clang-analyzer-security.insecureAPI.DeprecatedOrUnsafeBufferHandling", "Critical and Suspicious Statements")
	);
}
