/*
 * Analysis profile migration step for version 124. It reads the languages listed in the profile
 * JSON and from them picks either two option replacements or the shared no-op migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v124;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Replaces the generic nesting depth and cyclomatic complexity options by their Swift-specific counterparts if the
 * profile uses Swift but not ABAP.
 */
public class AnalysisProfileVersion124Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_124;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context migrationContext)
			throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		// Both checks are needed. For example, {SWIFT, JAVA} takes the replacement branch, while
		// {SWIFT, ABAP} or {JAVA} falls through to the no-op migrator.
		if (languages.contains("SWIFT") && !languages.contains("ABAP")) {
			// In each replacement only the first and third strings differ, by the "swift-" prefix,
			// while the second and fourth strings stay identical.
			return new JsonMigrator(
					List.of(new ConfigurationOptionReplacement("nesting", "Nesting Depth", "swift-nesting",
									"Nesting Depth"),
							new ConfigurationOptionReplacement("cyclomatic_complexity", "Complexity",
									"swift-cyclomatic_complexity", "Complexity")));
		} else {
			// This branch covers every profile that lacks SWIFT or that also lists ABAP.
			return JsonMigrator.NO_OP_MIGRATOR;
		}
	}
}
