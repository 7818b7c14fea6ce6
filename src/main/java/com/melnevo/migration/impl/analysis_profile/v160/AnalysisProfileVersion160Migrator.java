/*
 * When the profile's tool list names RAEX, adds the SecurityCodeScan tool to that list and writes
 * the list back into the profile. It then moves each SecurityCodeScan check from its old group to
 * the group listed in V160SecurityCodeScan. Any other profile gets the no-op migrator. The group
 * moves run here rather than later, so the caller receives the finished JSON wrapped in a
 * JsonMigratorWithKnownResult.
 */
package com.melnevo.migration.impl.analysis_profile.v160;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.node.ObjectNode;

/**
 * Migrator from {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_160} to {@link
 * EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_161}.
 * <p>
 * Migrations contained:
 *
 * <ul>
 *     <li>{@link V160SecurityCodeScan} moves of RAËX' SecurityCodeScan checks to new groups.</li>
 * </ul>
 */
public class AnalysisProfileVersion160Migrator implements
		IJsonFileMigrator<EAnalysisProfileVersion.Context> {

	@Override
	public IJsonFileVersion<EAnalysisProfileVersion.Context> getHandledVersion() {
		return EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_160;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(@Language("JSON") String json, EAnalysisProfileVersion.Context context)
			throws MigrationException {
		// Copied into a HashSet so the tool can be added; adding a name that is already present
		// leaves the set unchanged, so no duplicate tool entry is written.
		Set<String> toolsInUse = new HashSet<>(AnalysisProfileMigrationUtils.getToolsInUseJson(json));

		if (!toolsInUse.contains("RAEX")) {
			return JsonMigrator.NO_OP_MIGRATOR;
		}

		toolsInUse.add(EAnalysisTool.SECURITY_CODE_SCAN.name());
		ObjectNode analysisProfileAsJsonObject = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
		// Replaces the whole tools field with the set's contents, so the original order of the
		// tools is not kept.
		analysisProfileAsJsonObject.set("tools", JsonUtils.getJsonMapper().valueToTree(toolsInUse));

		// The rebuilt JSON replaces the input, so the group moves below run on a profile whose
		// tool list already includes SecurityCodeScan.
		json = JsonUtils.serializeToJSON(analysisProfileAsJsonObject);

		List<IJsonMigration> migrations = new ArrayList<>(
				V160SecurityCodeScan.MIGRATION_160_CHECK_MIGRATIONS);
		return new JsonMigratorWithKnownResult(new JsonMigrator(migrations).migrate(json));
	}

}
