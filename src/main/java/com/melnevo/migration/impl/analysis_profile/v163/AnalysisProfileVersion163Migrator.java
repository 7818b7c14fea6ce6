/*
 * For profiles whose tool list names RAEX, drops the executable-path option from the top-level
 * options. It also deletes five retired SecurityCodeScan checks from every analysis group whose
 * options contain them. Other profiles get the no-op migrator. The top-level edit is made on the
 * parsed tree, the deletions are collected by scanning each group, and both are applied here so
 * the caller receives a migrator with a known result.
 */
package com.melnevo.migration.impl.analysis_profile.v163;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Migrator from {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_163} to {@link
 * EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_164}.
 * <p>
 * Migrations contained:
 *
 * <ul>
 *     <li>{@link V163RemoveDeletedSecurityCodeScanChecks} deletion of old SecurityCodeScan checks</li>
 * </ul>
 */
public class AnalysisProfileVersion163Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_163;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(json));

		if (!toolsInUse.contains("RAEX")) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		ObjectNode analysisProfileAsJsonObject = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);

		// Requires the profile to have an options field holding a JSON object; the cast and the
		// removal below depend on it.
		ObjectNode options = (ObjectNode) analysisProfileAsJsonObject.get("options");
		options.remove("RAËX executable path");
		// options is the same node already held by the profile, so the removal is in the profile
		// tree before it is serialized.
		analysisProfileAsJsonObject.set("options", options);

		List<ConfigurationOptionDeletion> deletions = new ArrayList<>();
		// Deletions are keyed by group name as well as check id, so a check present in two groups
		// yields two deletions.
		for (Map.Entry<String, ObjectNode> groupEntry : AnalysisProfileMigrationUtils
				.getAnalysisGroupsByName(analysisProfileAsJsonObject).entrySet()
		) {
			JsonNode optionsInGroup = groupEntry.getValue().get("options");
			// Groups with no options field have nothing to delete and are skipped.
			if (optionsInGroup == null) {
				continue;
			}
			String groupName = groupEntry.getKey();
			// Only ids actually present produce a deletion: a group whose options hold SCS0014 and
			// SCS0025 gets exactly two entries.
			V163RemoveDeletedSecurityCodeScanChecks.SECURITY_CODE_SCAN_CHECKS_TO_DELETE.forEach(checkId -> {
				if (optionsInGroup.has(checkId)) {
					deletions.add(new ConfigurationOptionDeletion(checkId, groupName));
				}
			});
		}

		// The deletions run on the JSON serialized after the option removal, so the result carries
		// both changes.
		return new JsonMigratorWithKnownResult(new JsonMigrator(deletions)
				.migrate(JsonUtils.serializeToJSON(analysisProfileAsJsonObject)));
	}

}
