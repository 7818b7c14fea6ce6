/*
 * Migrates a project configuration to version 68 by moving the vote include and exclude pattern
 * options of every connector to the findings annotation keys listed in OPTION_NAME_RENAMES.
 * getMigrator performs the migration eagerly and returns a JsonMigratorWithKnownResult, or throws
 * a MigrationException if the JSON cannot be read or written. migrate deserializes the file into a
 * ProjectConfigurationHolder, applies renameOption for every pair to every connector and
 * serializes the holder back.
 */
package com.melnevo.migration.impl.project_configuration.v68;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Renames the vote include and exclude pattern options of connectors to their findings annotation counterparts. An
 * existing value under the new key is kept.
 */
public class ProjectConfigurationVersion68Migrator implements IJsonFileMigrator<Void> {

	/**
	 * Old option key to new option key.
	 */
	private static final Map<String, String> OPTION_NAME_RENAMES = Map.ofEntries(
			Map.entry("Vote Include Patterns", "Include Patterns for Findings Annotation"),
			Map.entry("Vote Exclude Patterns", "Exclude Patterns for Findings Annotation")
	);

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_68;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			String migratedJson = migrate(json);
			return new JsonMigratorWithKnownResult(migratedJson);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.getConnectors()) {
			// The two renames have distinct source and target keys, so the map's iteration order
			// does not change the result.
			for (Map.Entry<String, String> rename : OPTION_NAME_RENAMES.entrySet()) {
				renameOption(connector, rename.getKey(), rename.getValue());
			}
		}
		return JsonUtils.serializeToJSON(holder);
	}

	private static void renameOption(ConnectorConfiguration connector, String oldKey, String newKey) {
		String oldValue = connector.getOptionValue(oldKey);
		if (oldValue == null) {
			return;
		}
		if (connector.getOptionValue(newKey) == null) {
			connector.setOptionValue(newKey, oldValue);
		}
		connector.removeOption(oldKey);
	}
}
