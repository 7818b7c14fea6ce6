/*
 * Analysis profile migration step for version 125. It deletes the "Possible division by zero"
 * option in group "Possible Bugs", but only from profiles whose languages include CPP and neither
 * JAVA nor CS; every other profile gets the no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v125;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.Set;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion125Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {
	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_125;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context migrationContext)
			throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		// For example, {CPP, PYTHON} qualifies, while {CPP, CS} and {CPP, JAVA} do not, and a
		// profile without CPP never does.
		if (languages.contains("CPP") && !languages.contains("JAVA") && !languages.contains("CS")) {
			// The condition depends only on the language set, so every qualifying profile gets the
			// same single deletion.
			return new JsonMigrator(new IJsonMigration[] {
					new ConfigurationOptionDeletion("Possible division by zero", "Possible Bugs") });
		} else {
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	}
}
