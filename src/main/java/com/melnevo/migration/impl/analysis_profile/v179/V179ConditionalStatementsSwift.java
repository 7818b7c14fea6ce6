/*
 * Renames a check ID and its option label to Swift-specific ones in the Possible Bugs group of
 * analysis profiles that use Swift. The languages in use are read from the JSON first, and without
 * SWIFT the input string is returned as is. Both replacements receive the same flag, true only
 * when none of the listed other languages is in use. They then run in list order through one
 * JsonMigrator.
 */
package com.melnevo.migration.impl.analysis_profile.v179;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;

import java.util.List;
import java.util.Set;

public class V179ConditionalStatementsSwift {

	private static final String OLD_CHECK_ID = "cqse-conditional-statements-equal";
	private static final String NEW_CHECK_ID = "cqse-conditional-statements-equal-swift";
	private static final String OLD_CHECK_OPTION = "Statements in Conditional Expression are equal: Use character equality.";
	private static final String NEW_CHECK_OPTION = "Statements in Conditional Expression are equal (Swift): Use character equality.";
	private static final String ANALYSIS_GROUP = "Possible Bugs";

	public static String migrate(String json) throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		if (!languages.contains("SWIFT")) {
			return json;
		}

		// Example: languages {SWIFT, KOTLIN} give onlySwift false, while {SWIFT, PYTHON} give
		// true, because PYTHON is not in this set.
		Set<String> otherLanguages = Set.of("JAVA", "CS", "CPP", "C", "OPEN_CL", "JAVASCRIPT", "XTEND", "GROOVY", "GOSU",
				"KOTLIN", "OBJECTIVE_C", "OBJECTIVE_CPP");
		boolean onlySwift = languages.stream().noneMatch(otherLanguages::contains);

		ConfigurationOptionReplacement replaceCheckID = new ConfigurationOptionReplacement(OLD_CHECK_ID, ANALYSIS_GROUP,
				NEW_CHECK_ID, ANALYSIS_GROUP, onlySwift);
		ConfigurationOptionReplacement replaceCheckOption = new ConfigurationOptionReplacement(OLD_CHECK_OPTION,
				ANALYSIS_GROUP, NEW_CHECK_OPTION, ANALYSIS_GROUP, onlySwift);

		// The ID replacement runs before the option-label replacement, and both use the same group
		// on both sides.
		List<IJsonMigration> migrations = List.of(replaceCheckID, replaceCheckOption);
		JsonMigrator migrator = new JsonMigrator(migrations);
		return migrator.migrate(json);
	}
}
