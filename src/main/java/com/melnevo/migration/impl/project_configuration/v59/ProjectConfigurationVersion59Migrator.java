/*
 * Rewrites each connector's "Included Key Patterns" option in a project configuration so the
 * pattern matches at any path depth. getMigrator delegates to migrate, which deserializes the JSON
 * into a ProjectConfigurationHolder, edits the connectors in place and serializes the holder back.
 * A JsonSerializationException from either direction is rethrown as MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v59;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrates a v58 project config to a v59 project config.
 *
 * <p>
 * This migration prefixes the included key pattern with "**&#47;" for all connectors whose pattern does not already
 * start with "**".
 *
 * </p>
 */
public class ProjectConfigurationVersion59Migrator implements IJsonFileMigrator<Void> {

	private static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";

	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_59;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context)
			throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static @Language("JSON") String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		// Every connector is checked, not just repository connectors. A connector without the
		// option is skipped rather than given a pattern.
		for (ConnectorConfiguration connector : projectConfigurationHolder.getConnectors()) {
			var includedKeyPattern = connector.getOptionValue(INCLUDED_KEYS_PATTERN_OPTION);
			if (includedKeyPattern == null) {
				continue;
			}
			if (includedKeyPattern.startsWith("**")) {
				continue;
			}
			connector.setOptionValue(INCLUDED_KEYS_PATTERN_OPTION, "**/" + includedKeyPattern);
		}

		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

}
