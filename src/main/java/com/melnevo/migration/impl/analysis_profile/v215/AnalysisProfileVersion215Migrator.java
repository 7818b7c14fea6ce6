/*
 * Supplies the version 215 Swiftlint option updates, ignoring the profile content and context so
 * every profile at this version gets the same steps.
 */
package com.melnevo.migration.impl.analysis_profile.v215;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

public class AnalysisProfileVersion215Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_215;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfileContent, EAnalysisProfileVersion.Context context) {
		// The same static MIGRATIONS list object is handed to each JsonMigrator built here.
		return new JsonMigrator(V215SwiftlintUpdate.MIGRATIONS);
	}
}
