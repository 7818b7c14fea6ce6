/*
 * Analysis profile migration step for version 126. It first edits the parsed profile tree
 * directly, swapping TSLint for ESLint, and then applies the fixed TSLint rule migrations from
 * V126TslintRules. getMigrator parses the JSON and calls replaceTsLintInTools. Only when that
 * finds a TSLint entry does it call replaceTsLintOptions and reserialize, and the rule migrations
 * are applied in both cases.
 */
package com.melnevo.migration.impl.analysis_profile.v126;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Replaces TSLint by ESLint in the profile's tools and options and migrates the TSLint rules.
 */
public class AnalysisProfileVersion126Migrator implements IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	/**
	 * The option is added with an empty value only when the profile does not already have it.
	 */
	private static final String ESLINT_SETTINGS_FILE_OPTION_NAME = "ESLint settings file";

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_126;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json,
			EAnalysisProfileVersion.Context migrationContext) throws MigrationException {
		// Starting from the input lets the later equals check tell whether the tree was rewritten.
		String resultJson = json;
		try {
			ObjectNode profile = JsonUtils.deserializeFromJson(json, ObjectNode.class);
			if (replaceTsLintInTools(profile)) {
				replaceTsLintOptions(profile);
				resultJson = JsonUtils.serializeToJSON(profile);
			}
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}

		List<IJsonMigration> migrations = new ArrayList<>();
		migrations.addAll(V126TslintRules.MIGRATION_125_REMOVED_RULES_MIGRATIONS);
		migrations.addAll(V126TslintRules.MIGRATION_125_REPLACED_RULES_MIGRATIONS);
		// When nothing was rewritten, a plain migrator is returned. Otherwise the rule migrations
		// run here on the rewritten JSON and the finished string is wrapped, so the tree edits are
		// kept.
		if (resultJson.equals(json)) {
			return new JsonMigrator(migrations);
		} else {
			return new JsonMigratorWithKnownResult(new JsonMigrator(migrations).migrate(resultJson));
		}
	}

	private static boolean replaceTsLintInTools(ObjectNode profile) {
		JsonNode toolNode = profile.get("tools");
		boolean foundTslint = false;
		boolean foundEslint = false;
		// TSLINT entries are removed in place during the scan. For example, [TSLINT, ESLINT]
		// becomes [ESLINT], and [TSLINT] becomes [ESLINT].
		for (Iterator<JsonNode> iterator = toolNode.values().iterator(); iterator.hasNext(); ) {
			JsonNode currentNode = iterator.next();
			if (currentNode.stringValue().equals("TSLINT")) {
				foundTslint = true;
				iterator.remove();
			} else if (currentNode.stringValue().equals("ESLINT")) {
				foundEslint = true;
			}
		}
		if (foundTslint && !foundEslint) {
			((ArrayNode) toolNode).add("ESLINT");
		}
		// The caller uses this result, and not whether ESLINT was added, to decide whether the
		// options also need rewriting.
		return foundTslint;
	}

	private static void replaceTsLintOptions(ObjectNode profile) throws MigrationException {
		Map<String, String> options = AnalysisProfileMigrationUtils.getOptionsInUse(profile);
		CCSMAssert.isNotNull(options);
		// The old settings file path is not carried over; when it is non-empty, only a warning is
		// logged.
		if (!options.get("TSLint settings file").isEmpty()) {
			LogManager.getLogger().warn(
					"TSLint settings file detected. The migration from TSLint to ESLint will ignore all settings " +
							"from the old settings files. These settings need to be manually migrated to an ESLint " +
							"config file.");
		}
		options.remove("TSLint settings file");
		options.remove("TSLint executable path");
		options.putIfAbsent(ESLINT_SETTINGS_FILE_OPTION_NAME, "");
		// The edited map replaces the whole options node of the tree.
		profile.set("options", JsonUtils.getJsonMapper().valueToTree(options));
	}
}
