/*
 * Supplies the version-167 step for analysis profiles: a fixed migrator that deletes the
 * clang-analyzer StdCLibraryFunctions option, paired with "API Misuse".
 */
package com.melnevo.migration.impl.analysis_profile.v167;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion167Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_167;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// The input json and context are ignored, so every profile gets this same single deletion,
		// whatever languages it uses.
		return new JsonMigrator(List.of(new ConfigurationOptionDeletion(
				"clang-analyzer-apiModeling.StdCLibraryFunctions", "API Misuse")));
	}

}
