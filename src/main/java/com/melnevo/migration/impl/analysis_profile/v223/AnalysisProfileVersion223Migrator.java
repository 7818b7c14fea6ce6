/*
 * Binds version 223 of the analysis profile format to a migrator built from the taint analysis
 * migrations in V223TaintAnalysis.
 */
package com.melnevo.migration.impl.analysis_profile.v223;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrates the "Taint Propagation" findings and options to the new taint findings.
 */
public class AnalysisProfileVersion223Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_223;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(@Language("JSON") String fileContentBeforeMigration,
			EAnalysisProfileVersion.Context context) {
		// The raw JSON text is forwarded because the list depends on it: an extra step is appended
		// when the profile's languages include ABAP. The context is not read.
		return new JsonMigrator(V223TaintAnalysis.getMigrations(fileContentBeforeMigration));
	}

}
