/*
 * Defines the migration step for analysis profile version 153. getMigrator returns a JsonMigrator
 * over a one-element list holding a ConfigurationOptionDeletion built from "SA1215" and "Member
 * Ordering".
 */
package com.melnevo.migration.impl.analysis_profile.v153;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion153Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_153;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// A fresh ArrayList is built on each call, so each returned JsonMigrator gets its own
		// list.
		List<IJsonMigration> migrations = new ArrayList<>();
		migrations.add(new ConfigurationOptionDeletion("SA1215", "Member Ordering"));

		return new JsonMigrator(migrations);
	}
}
