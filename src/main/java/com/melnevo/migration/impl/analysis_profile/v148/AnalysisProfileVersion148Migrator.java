/*
 * Defines the migration step for analysis profile version 148. getHandledVersion reports that
 * version constant, and getMigrator returns a JsonMigrator built from one
 * ConfigurationOptionDeletion with the strings "java:S1228" and "Comment Completeness".
 */
package com.melnevo.migration.impl.analysis_profile.v148;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion148Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_148;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		return new JsonMigrator(
				new ConfigurationOptionDeletion("java:S1228", "Comment Completeness")
		);
	}
}
