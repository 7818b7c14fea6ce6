package com.melnevo.migration.impl.analysis_profile.v233;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrator for analysis profiles of version {@code analysis_profile_version_233}.
 *
 * <p>It deletes the global option {@code Test identification patterns}.
 */
public class AnalysisProfileVersion233Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_233;
	}

	/**
	 * Returns a {@link JsonMigrator} that will perform the deletion.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String analysisProfileJSON, EAnalysisProfileVersion.Context context) {
		// The option is identified by its display name, so renaming it in the profile format would
		// make this deletion match nothing.
		return new JsonMigrator(new GlobalOptionDeletion("Test identification patterns"));
	}

}
