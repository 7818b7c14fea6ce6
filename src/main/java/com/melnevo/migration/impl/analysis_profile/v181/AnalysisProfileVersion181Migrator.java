/*
 * Removes the three Findings Density options from the quality indicators of version 181 analysis
 * profiles whose languages are all natural-language ones (NL_TESTS, NL_ISSUES, NL_REQUIREMENTS).
 * Any other language, or a profile without quality indicators, yields the no-op migrator. The
 * edits are made in place on the parsed profile node, which then becomes the known result.
 */
package com.melnevo.migration.impl.analysis_profile.v181;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EAnalysisProfileVersion.Context;

import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public class AnalysisProfileVersion181Migrator implements IJsonFileMigrator<Context> {

	@Override
	public IJsonFileVersion<Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_181;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, Context context)
			throws MigrationException {
		Set<String> analysisProfileLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(json);
		Set<String> naturalLanguages = Set.of("NL_TESTS", "NL_ISSUES", "NL_REQUIREMENTS");
		// A single non-natural language stops the migration. An empty language set passes this
		// loop, so a profile with no languages in use is still migrated.
		for (String analysisProfileLanguage : analysisProfileLanguages) {
			if (!naturalLanguages.contains(analysisProfileLanguage)) {
				return JsonMigrator.NO_OP_MIGRATOR;
			}
		}

		ObjectNode profileNode = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);

		ArrayNode qualityIndicators = AnalysisProfileMigrationUtils.getQualityIndicators(profileNode);
		if (qualityIndicators == null) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		for (JsonNode indicator : qualityIndicators) {
			// Indicators without an "options" entry are skipped, and where the entry is present it
			// is expected to be a JSON object.
			if (!indicator.has("options"))
				continue;
			ObjectNode options = CCSMAssert.checkedCast(indicator.get("options"), ObjectNode.class);
			// Removing a key that is absent changes nothing, so indicators that hold only some of
			// these three options are handled too.
			options.remove("Findings Density");
			options.remove("Findings Density (Red)");
			options.remove("Findings Density (Yellow)");
		}

		return new JsonMigratorWithKnownResult(profileNode);
	}

}
