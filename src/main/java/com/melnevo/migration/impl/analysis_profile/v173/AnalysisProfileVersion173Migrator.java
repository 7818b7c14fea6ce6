package com.melnevo.migration.impl.analysis_profile.v173;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import org.jspecify.annotations.NonNull;

/**
 * Migrates analysis profiles of version 173. Renames the configuration option
 * `"Ignore missing default cases of switch statements"` to `"Ignore missing
 * default cases in switch statements over enums"`.
 *
 */
public class AnalysisProfileVersion173Migrator implements IJsonFileMigrator<Context> {

	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_173;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String originalJsonString, Context context) {
		// Only the name changes and the value is kept; the lookup happens only in the Error-prone
		// Practices group.
		ConfigurationOptionReplacement optionRename = new ConfigurationOptionReplacement(
				"Ignore missing default cases of switch statements",
				"Ignore missing default cases in switch statements over enums", "Error-prone Practices");

		// The original JSON is not inspected here; the migrator applies the rename to whatever
		// profile it is run on.
		return new JsonMigrator(optionRename);
	}

}
