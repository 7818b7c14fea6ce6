/*
 * Upgrades an analysis profile to version 207 with a single JSON migration that keeps one check's
 * key but moves it from one analysis group to another. The step is fixed, and neither the json nor
 * the context argument is consulted.
 */
package com.melnevo.migration.impl.analysis_profile.v207;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator for {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_207}. */
public class AnalysisProfileVersion207Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_207;
	}

	@NonNull
	@Override
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// Handle moving of cqse-avoid-insecure-hash-algorithms to another group
		List<IJsonMigration> migrations = List.of(
				new ConfigurationOptionReplacement("cqse-avoid-insecure-hash-algorithms",
						"Insufficient Authority Checks", "cqse-avoid-insecure-hash-algorithms", "Weak Cryptography")
		);
		// Source and target keys are identical, so only the group differs. This uses the
		// four-argument replacement form, without the trailing flag that the 206 migrator passes.
		return new JsonMigrator(migrations);
	}
}
