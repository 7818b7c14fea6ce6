/*
 * Builds the version-134 profile migration from the set of languages the profile uses, read from
 * the raw json. With ABAP present, the Formatting option cqse-multiple-statements-per-line is
 * replaced by an ABAP-specific name. Without ABAP, the Ignored ABAP statements option is deleted
 * instead. Separately, the generic option is deleted when none of the listed non-ABAP languages is
 * present. All chosen migrations go to one JsonMigrator in the order added.
 */
package com.melnevo.migration.impl.analysis_profile.v134;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/** Splits the check "cqse-multiple-statements-per-line" into an ABAP specific one. */
public class AnalysisProfileVersion134Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_134;
	}

	@Override
	public @NonNull JsonMigrator getMigrator(String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);

		List<IJsonMigration> replacements = new ArrayList<>();
		if (analysisProfileLanguages.contains("ABAP")) {
			// The ABAP variant of the check gets its own name
			replacements.add(new ConfigurationOptionReplacement(
					"cqse-multiple-statements-per-line", "Formatting",
					"cqse-abap-multiple-statements-per-line",
					"Formatting", false
			));
		} else {
			// Without ABAP, the ABAP-only option is removed.
			replacements.add(new ConfigurationOptionDeletion("Ignored ABAP statements", "Formatting"));
		}

		// Languages other than ABAP that use the generic check.
		List<String> nonAbapLanguagesOfMultipleStatementsInLineCheck = Arrays.asList(
				"JAVA", "ADA", "CS", "C", "CPP",
				"PLSQL", "JAVASCRIPT", "PYTHON",
				"DELPHI", "MATLAB",
				"FORTRAN", "IEC61131", "XTEND",
				"OCAML", "TSQL", "GROOVY", "PHP", "SQLSCRIPT", "OPEN_CL", "RUST",
				"VB", "SWIFT", "GOSU", "OSCRIPT", "COBOL", "KOTLIN", "LINE", "OBJECTIVE_C");
		// True as soon as any listed language is in the profile's set. For example, ABAP plus
		// COBOL gives true, while ABAP alone gives false.
		boolean checkAddedByOtherLanguage = nonAbapLanguagesOfMultipleStatementsInLineCheck.stream()
				.anyMatch(analysisProfileLanguages::contains);

		// if no other language uses this check, it is removed.
		if (!checkAddedByOtherLanguage) {
			// This deletion is listed after the ABAP replacement. For an ABAP-only profile, the
			// replacement is applied before this deletion.
			replacements.add(new ConfigurationOptionDeletion(
					"cqse-multiple-statements-per-line", "Formatting"
			));
		}

		// Worked cases: a JAVA-only profile gets just the Ignored ABAP statements deletion. A
		// profile with no languages gets that deletion plus the generic-check deletion.
		if (!replacements.isEmpty()) {
			return new JsonMigrator(replacements);
		}

		return JsonMigrator.NO_OP_MIGRATOR;
	}
}
