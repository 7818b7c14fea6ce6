package com.melnevo.migration.impl.analysis_profile.v195;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;

/**
 * Splits Cppcheck checks into separate checks per language (version 195). The tab separated lines of
 * {@code /META-INF/migrations/cppcheck/separate-checks-195.tsv} give old check, new check, analysis group and the
 * language of the new check.
 */
public final class V195CppcheckSeparateChecks {

	private V195CppcheckSeparateChecks() {
		// static utility
	}

	/**
	 * Returns the migrations that copy each old check (with its enablement) to its new checks of the languages in use
	 * and then remove the old check.
	 */
	public static List<IJsonMigration> getMigrations(Set<String> languagesInUse) {
		List<IJsonMigration> copies = new ArrayList<>();
		Map<String, String> groupByOldCheck = new LinkedHashMap<>();
		for (String[] columns : DataDrivenFindingMigration.readData(V195CppcheckSeparateChecks.class,
				"/META-INF/migrations/cppcheck/separate-checks-195.tsv", 4)) {
			groupByOldCheck.put(columns[0], columns[2]);
			if (languagesInUse.contains(columns[3])) {
				copies.add(new ConfigurationOptionReplacement(columns[0], columns[2], columns[1], columns[2], false));
			}
		}
		groupByOldCheck.forEach((check, group) -> copies.add(new ConfigurationOptionDeletion(check, group)));
		return copies;
	}
}
