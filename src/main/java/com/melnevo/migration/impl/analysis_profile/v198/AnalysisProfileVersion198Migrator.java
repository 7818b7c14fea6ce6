/*
 * Builds the version 198 migration step, which deletes test-framework and C/C++ options in the
 * "Possible Bugs" group only where the profile does not use the matching languages. getMigrator
 * reads the languages in use from the JSON, then adds deletions to one list block by block.
 */
package com.melnevo.migration.impl.analysis_profile.v198;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 198. */
public class AnalysisProfileVersion198Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_198;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		// The list is mutable because entries are added conditionally. It stays empty when "CS",
		// "JAVA" and either "C" or "CPP" are all in use, and then the JsonMigrator receives an
		// empty list.
		List<IJsonMigration> migrations = new ArrayList<>();
		// Options shared by C# and Java are kept while either language uses them. For example, the
		// set {JAVA} skips this block and the Java block but adds the NUnit and malloc deletions,
		// two in total, while an empty set adds all six.
		if (!languages.contains("CS") && !languages.contains("JAVA")) {
			migrations.add(new ConfigurationOptionDeletion("Custom assert methods", "Possible Bugs"));
			migrations.add(new ConfigurationOptionDeletion("Token stream transformations", "Possible Bugs"));
		}
		if (!languages.contains("JAVA")) {
			migrations.add(new ConfigurationOptionDeletion("Java: JUnit asserts", "Possible Bugs"));
			migrations.add(new ConfigurationOptionDeletion("Java: JUnit version", "Possible Bugs"));
		}
		if (!languages.contains("CS")) {
			migrations.add(new ConfigurationOptionDeletion("C#: NUnit/xUnit.NET/MSTest asserts", "Possible Bugs"));
		}
		if (!languages.contains("C") && !languages.contains("CPP")) {
			migrations.add(
					new ConfigurationOptionDeletion("Ignore null-pointer dereference for pointers assigned by malloc",
							"Possible Bugs"));
		}
		return new JsonMigrator(migrations);
	}
}
