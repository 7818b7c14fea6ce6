/*
 * Builds the version-165 step for an analysis profile: it reads the language list from the raw
 * JSON and returns either a one-step deletion migrator or the shared no-op migrator, so the JSON
 * itself is not changed here.
 */
package com.melnevo.migration.impl.analysis_profile.v165;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Removes the <em>cqse-runtime-literal-concatenation</em> configuration from all ESQL-only projects.
 */
public class AnalysisProfileVersion165Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_165;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context) throws MigrationException {
		Set<String> languages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

		// Languages are compared by enum constant name, so the profile must store names such as
		// ESQL exactly as ELanguage spells them.
		boolean anyESql = languages.contains(ELanguage.ESQL.name());
		boolean anyPlSql = languages.contains(ELanguage.PLSQL.name());

		// Only profiles that use ESQL but not PLSQL lose the "cqse-runtime-literal-concatenation" option.
		if (anyESql && !anyPlSql) {
			// For example, languages {ESQL, JAVA} reach this line, while {ESQL, PLSQL} or an empty
			// set fall through to the no-op.
			return new JsonMigrator(List.of(new ConfigurationOptionDeletion("cqse-runtime-literal-concatenation", "Runtime Performance")));
		}
		return JsonMigrator.NO_OP_MIGRATOR;
	}
}
