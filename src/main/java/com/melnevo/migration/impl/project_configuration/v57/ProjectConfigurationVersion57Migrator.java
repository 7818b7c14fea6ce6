package com.melnevo.migration.impl.project_configuration.v57;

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

import tools.jackson.core.JacksonException;

/**
 * Migrates a v56 project config to a v57 project config.
 *
 * <p>
 * This migration converts the {@code Prepend Connector Identifier} option of all repository connectors from a boolean
 * value into an enum with values {@code ENABLED}, {@code DISABLED}, {@code AUTOMATIC}:
 *
 * <ul>
 *   <li>When the value is {@code true}, we map to {@code ENABLED}.</li>
 *   <li>When the value is {@code false}, we map to {@code DISABLED}.</li>
 *   <li>When the option is {@code null}, we map to {@code AUTOMATIC}.</li>
 * </ul>
 */
public class ProjectConfigurationVersion57Migrator implements IJsonFileMigrator<Void> {

	/**
	 * Must match the option key stored in the JSON exactly; a mismatch makes every repository
	 * connector read null and become AUTOMATIC.
	 */
	private static final String PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Prepend Connector Identifier";

	// New enum values for Prepend Connector Identifier
	private static final String ENABLED_NAME = "ENABLED";
	private static final String DISABLED_NAME = "DISABLED";
	private static final String AUTOMATIC_NAME = "AUTOMATIC";

	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_57;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context)
			throws MigrationException {
		try {
			// The migrated JSON is computed eagerly here, so any parse or serialization failure
			// surfaces from getMigrator as a MigrationException.
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException | JacksonException e) {
			throw new MigrationException(e);
		}
	}

	private static @Language("JSON") String migrate(@Language("JSON") String json)
			throws JsonSerializationException, JacksonException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfigurationHolder.getConnectors()) {
			// Only repository connectors carry this option; other connectors pass through
			// untouched.
			if (!connector.isRepositoryConnector()) {
				continue;
			}
			String oldValue = connector.getOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME);
			// An absent option means the user never chose, so it becomes AUTOMATIC rather than
			// DISABLED; swapping this check below the parse would map null to DISABLED, because
			// Boolean.parseBoolean returns false for null.
			if (oldValue == null) {
				connector.setOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, AUTOMATIC_NAME);
			} else if (Boolean.parseBoolean(oldValue)) {
				connector.setOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, ENABLED_NAME);
			} else {
				connector.setOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, DISABLED_NAME);
			}
		}

		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

}
