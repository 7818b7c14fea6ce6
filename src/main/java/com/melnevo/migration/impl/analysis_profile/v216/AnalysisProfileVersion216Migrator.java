/*
 * Registers the migration step for analysis profile version 216: getHandledVersion names that
 * version, and getMigrator wraps the single system-variable conversion in a new JsonMigrator,
 * ignoring both the profile text and the context it receives.
 */
package com.melnevo.migration.impl.analysis_profile.v216;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion216Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.@NonNull Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_216;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String toMigrate, EAnalysisProfileVersion.@NonNull Context args) {
		return new JsonMigrator(
				new V216ConsiderPreviousSystemVariableConfig()
		);
	}
}
