package com.melnevo.migration.impl.analysis_profile.v185;

import java.util.List;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;

/** Renames the Cppcheck checks of profiles from their readable names to their check ids (version 185). */
public final class V185CppcheckUseCheckId {

	private V185CppcheckUseCheckId() {
		// static utility
	}

	/**
	 * Returns new migrations for the lines of readable name, check id and analysis group in
	 * {@code /META-INF/migrations/cppcheck/readable-name-to-id-185.tsv}.
	 */
	public static List<IJsonMigration> getMigrations() {
		return DataDrivenFindingMigration.migrateFromReadableNameToIds(V185CppcheckUseCheckId.class,
				"/META-INF/migrations/cppcheck/", 185);
	}
}
