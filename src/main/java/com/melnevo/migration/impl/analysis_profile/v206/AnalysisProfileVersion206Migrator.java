/*
 * Upgrades an analysis profile to version 206 by handing a fixed list of JSON migrations to
 * JsonMigrator. getHandledVersion ties the class to that version. getMigrator builds the list
 * without reading its json or context arguments, so every profile gets the same three steps.
 */
package com.melnevo.migration.impl.analysis_profile.v206;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;

import org.jspecify.annotations.NonNull;

/** Migrator for {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_206}. */
public class AnalysisProfileVersion206Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_206;
	}

	@NonNull
	@Override
	public JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) {
		// All three steps use this group, because the deleted option and both targets of the split
		// live in the same analysis group.
		String criticalAndSuspiciousStatementsGroup = "Critical and Suspicious Statements";
		// List.of keeps the order written here and cannot be changed afterwards. The two
		// replacements read the same source key and differ only in their target name and the final
		// boolean flag.
		List<IJsonMigration> migrations = List.of(
				// Handle removal of the rules_lgpl_javascript_memory_rule-buffer-noassert check
				new ConfigurationOptionDeletion("rules_lgpl_javascript_memory_rule-buffer-noassert",
						criticalAndSuspiciousStatementsGroup),
				// Handle renaming to javascript_buf_rule-buffer-noassert-read/write
				new ConfigurationOptionReplacement("javascript_buf_rule-buffer-noassert",
						criticalAndSuspiciousStatementsGroup, "javascript_buf_rule-buffer-noassert-read",
						criticalAndSuspiciousStatementsGroup, false),
				new ConfigurationOptionReplacement("javascript_buf_rule-buffer-noassert",
						criticalAndSuspiciousStatementsGroup, "javascript_buf_rule-buffer-noassert-write",
						criticalAndSuspiciousStatementsGroup, true)
		);
		return new JsonMigrator(migrations);
	}
}
