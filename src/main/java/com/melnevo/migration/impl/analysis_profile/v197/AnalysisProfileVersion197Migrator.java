/*
 * Builds the version 197 migration step: a single global option rename from "jQAssistant Project
 * Findings File" to the plural "jQAssistant Project Findings Files".
 */
package com.melnevo.migration.impl.analysis_profile.v197;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.jspecify.annotations.NonNull;

/** Migrator implementation for analysis profiles with version 197. */
public class AnalysisProfileVersion197Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_197;
	}

	@Override
	@NonNull
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Unlike the configuration option migrations in the other steps, GlobalOptionReplacement
		// takes no group, and the result does not depend on the JSON or the context.
		return new JsonMigrator(
				new GlobalOptionReplacement("jQAssistant Project Findings File", "jQAssistant Project Findings Files"));
	}
}
