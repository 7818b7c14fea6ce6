/*
 * Deletes language-specific options depending on whether a profile uses C, CPP or both. The
 * languages are read from the raw input string. One of two deletion sets is chosen only when
 * exactly one of the two languages is present, and a profile using both or neither gets a migrator
 * over an empty list.
 */
package com.melnevo.migration.impl.analysis_profile.v141;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion141Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_141;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, Context context) throws MigrationException {
		List<IJsonMigration> migrations = new ArrayList<>();

		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);

		// Example: languages {CPP} add the four deletions of this branch, {C} adds the three of
		// the else branch, and {C, CPP} fails both tests, so the returned JsonMigrator wraps an
		// empty list.
		if(languages.contains("CPP") && !languages.contains("C")) {
			migrations.add(new ConfigurationOptionDeletion("cqse-c-method-parameter-count", "Excessive Parameters"));
			migrations.add(new ConfigurationOptionDeletion("Methods should not have too many parameters (C): max. parameters", "Excessive Parameters"));
			migrations.add(new ConfigurationOptionDeletion("cqse-flexible-array-member", "Error-prone Practices"));
			migrations.add(new ConfigurationOptionDeletion("cqse-types-shall-be-explicitly-specified", "Bad Practice"));
		}
		else if(languages.contains("C") && !languages.contains("CPP")) {
			migrations.add(new ConfigurationOptionDeletion("cqse-cpp-forbidden-types", "Discouraged APIs"));
			migrations.add(new ConfigurationOptionDeletion("Forbidden types", "Discouraged APIs"));
			migrations.add(new ConfigurationOptionDeletion("cqse-method-definition-in-header", "Design Flaws"));
		}

		return new JsonMigrator(migrations);
	}
}
