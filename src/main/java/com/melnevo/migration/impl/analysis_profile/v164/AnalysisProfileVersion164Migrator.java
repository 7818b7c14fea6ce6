/*
 * Renames the Column Threshold option to SQL SELECT INTO unique object count - Object Threshold in
 * both the Bad Practice and IFS Checks groups. The two replacements are returned in a JsonMigrator
 * that has not yet been applied.
 */
package com.melnevo.migration.impl.analysis_profile.v164;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Migrator from {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_164} to {@link
 * EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_165}.
 */
public class AnalysisProfileVersion164Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_164;
	}

	/**
	 * Ignores json and context; the same two replacements are built for every profile.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		List<IJsonMigration> migrations = new ArrayList<>();

		migrations.add(new ConfigurationOptionReplacement(
				"Column Threshold", "SQL SELECT INTO unique object count - Object Threshold", "Bad Practice"));
		// Each replacement names one group, so covering the option in a second group takes a
		// second entry that is otherwise identical.
		migrations.add(new ConfigurationOptionReplacement(
				"Column Threshold", "SQL SELECT INTO unique object count - Object Threshold", "IFS Checks"));

		return new JsonMigrator(migrations);
	}

}
