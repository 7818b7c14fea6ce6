/*
 * Decides per profile whether two Clang options in the Bad Practice category are deleted at
 * version 214, based on the languages listed in the raw profile text; the deletion runs only when
 * Objective-C is analyzed without C.
 */
package com.melnevo.migration.impl.analysis_profile.v214;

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
 * Removes two Clang analysis options from analysis profiles that use Objective-C but not C.
 */
public class AnalysisProfileVersion214Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_214;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfileContent, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// Example: languages {OBJECTIVE_C, CPP} lead to the deletions, while {OBJECTIVE_C, C}, {C}
		// or an empty set return the no-op migrator.
		Set<String> languagesInUse = AnalysisProfileMigrationUtils.getLanguagesInUseJson(analysisProfileContent);
		// If we still analyze c, we don't need to migrate the Clang analysis options
		if (languagesInUse.contains("OBJECTIVE_C") && !languagesInUse.contains("C")) {
			return new JsonMigrator(List.of(
					new ConfigurationOptionDeletion("Excluded function names", "Bad Practice"),
					new ConfigurationOptionDeletion("cqse-compatible-declaration-shall-be-visible", "Bad Practice")
			));
		} else {
			// The options stay in place whenever C is listed or Objective-C is absent.
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	}
}
