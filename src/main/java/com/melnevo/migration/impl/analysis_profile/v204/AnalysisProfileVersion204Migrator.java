/*
 * Decides from the languages listed in the profile whether to delete two "Bad Practice" options.
 * Profiles with C or OBJECTIVE_C are skipped. Profiles with any of CPP, OBJECTIVE_CPP, CPP_MS_CLI
 * or OPEN_CL lose both options, and all other profiles get the no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v204;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Deletes the "Excluded function names" and "cqse-compatible-declaration-shall-be-visible" options of the
 * "Bad Practice" group from profiles that use a C++ language but neither C nor Objective-C.
 */
public class AnalysisProfileVersion204Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_204;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String xmlOrJson, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(xmlOrJson);

		// Checked first so that it overrides the C++ branch: a profile listing both C and CPP
		// keeps both options.
		if (languages.contains("C") || languages.contains("OBJECTIVE_C")) {
			return JsonMigrator.NO_OP_MIGRATOR;
		} else if (languages.contains("CPP") || languages.contains("OBJECTIVE_CPP") ||
				languages.contains("CPP_MS_CLI") || languages.contains("OPEN_CL")) {
			return new JsonMigrator(
					List.of(new ConfigurationOptionDeletion("Excluded function names", "Bad Practice"),
							new ConfigurationOptionDeletion("cqse-compatible-declaration-shall-be-visible",
									"Bad Practice")));
		}
		// Reached by profiles with none of the six languages checked above, for example one
		// listing only JAVA or an empty set.
		return JsonMigrator.NO_OP_MIGRATOR;
	}

}
