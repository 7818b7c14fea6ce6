/*
 * Binds version 219 of the analysis profile format to a migrator that the shared tool-removal
 * utility builds for the RAEX tool.
 */
package com.melnevo.migration.impl.analysis_profile.v219;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/** Version 219 Migrator to remove the RAEX tool */
public class AnalysisProfileVersion219Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_219;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String fileContentBeforeMigration,
			EAnalysisProfileVersion.Context context) throws MigrationException {
		// The raw JSON text is passed along because the utility builds the migrator from the
		// profile as it was before this step. Any MigrationException the utility raises reaches
		// the caller, and the context is not read.
		return AnalysisProfileMigrationUtils.createToolRemovingMigrator(fileContentBeforeMigration, "RAEX");
	}

}
