/*
 * Handles version 161 by making no changes: every profile at this version gets the shared no-op
 * migrator.
 */
package com.melnevo.migration.impl.analysis_profile.v161;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/**
 * Migrator from {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_161} to {@link
 * EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_162}.
 */
public class AnalysisProfileVersion161Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_161;
	}

	/**
	 * Neither the JSON nor the context is read, so the result is the same for any input.
	 */
	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		return JsonMigrator.NO_OP_MIGRATOR;
	}

}
