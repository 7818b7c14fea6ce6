/*
 * Registers the step for analysis profile version 217, whose only change is one
 * ConfigurationOptionReplacement for rule java:S6207; the profile text and context passed to
 * getMigrator are not read.
 */
package com.melnevo.migration.impl.analysis_profile.v217;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion217Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.@NonNull Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_217;
	}

	@NonNull
	@Override
	public IJsonMigrator getMigrator(String profileContent, EAnalysisProfileVersion.@NonNull Context context) {
		// The rule id is given twice, first with the group Redundant Literals and then with Design
		// Flaws, so the id stays the same while the group strings differ.
		return new JsonMigrator(
				new ConfigurationOptionReplacement("java:S6207",
						"Redundant Literals",
						"java:S6207", "Design Flaws")
		);
	}
}
