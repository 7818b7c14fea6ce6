/*
 * Builds the migrator for profile version 146, which deletes the configuration options S1128,
 * S3990 and S3992. Each option is given together with a group name, and the three deletions are
 * wrapped in one JsonMigrator. The input JSON is not inspected.
 */
package com.melnevo.migration.impl.analysis_profile.v146;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion146Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		// The constant marks the profile version that these deletions belong to.
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_146;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		List<IJsonMigration> migrations = new ArrayList<>();
		// Each deletion pairs an option key with its group: here "Unused Code", then
		// "Compatibility" and "Bad Practice" below.
		migrations.add(new ConfigurationOptionDeletion("S1128", "Unused Code"));
		migrations.add(new ConfigurationOptionDeletion("S3990", "Compatibility"));
		migrations.add(new ConfigurationOptionDeletion("S3992", "Bad Practice"));
		// A new list and a new migrator are built on each call, so repeated calls share nothing.
		return new JsonMigrator(migrations);
	}
}
