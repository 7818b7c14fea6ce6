/*
 * Defines the migration step for analysis profile version 154. getMigrator returns a JsonMigrator
 * over two ConfigurationOptionReplacement steps, each built with the three-string constructor.
 */
package com.melnevo.migration.impl.analysis_profile.v154;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion154Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_154;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {

		// List.of gives an unmodifiable list in the written order. Both steps pass "Discouraged
		// APIs" as their last string, and neither repeats it the way version 152 does with its
		// four-string form.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement("C/C++ Unwanted Methods", "Unwanted function calls", "Discouraged APIs"),
				new ConfigurationOptionReplacement("cqse-cpp-unwanted-method-calls", "cqse-clike-unwanted-function-calls", "Discouraged APIs"));

		return new JsonMigrator(migrations);
	}
}
