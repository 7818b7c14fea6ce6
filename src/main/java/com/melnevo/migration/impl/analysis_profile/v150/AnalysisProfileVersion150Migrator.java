/*
 * Defines the migration step for analysis profile version 150. getMigrator collects one
 * ConfigurationOptionDeletion into a list and hands that list to JsonMigrator; the deletion is
 * built from "@typescript-eslint/no-unused-vars-experimental" and "Error-prone Practices".
 */
package com.melnevo.migration.impl.analysis_profile.v150;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion150Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_150;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// A new list is created on each call, so no two returned JsonMigrator instances share a
		// list. This one uses JsonMigrator's list constructor, while version 148 passes its single
		// step directly.
		List<IJsonMigration> migrations = new ArrayList<>();
		migrations.add(new ConfigurationOptionDeletion("@typescript-eslint/no-unused-vars-experimental",
				"Error-prone Practices"));
		return new JsonMigrator(migrations);
	}
}
