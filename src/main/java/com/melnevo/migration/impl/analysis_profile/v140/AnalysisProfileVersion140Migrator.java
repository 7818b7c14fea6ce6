/*
 * Supplies a fixed migration for version 140 with two Naming-category option replacements, one for
 * C++ and one for C, passed as an immutable list to a single JsonMigrator; the input JSON and
 * context are not read.
 */
package com.melnevo.migration.impl.analysis_profile.v140;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion140Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_140;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, Context context) {
		// In each pair the second name inserts the word global before constants, and the category
		// stays Naming on both sides.
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement(
						"Regex for C++ constants",
						"Naming",
						"Regex for C++ global constants",
						"Naming"
				),
				new ConfigurationOptionReplacement(
						"Regex for C constants",
						"Naming",
						"Regex for C global constants",
						"Naming"
				)
		);

		return new JsonMigrator(migrations);
	}
}
