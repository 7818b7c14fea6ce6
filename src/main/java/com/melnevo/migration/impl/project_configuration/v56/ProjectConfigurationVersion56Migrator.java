/*
 * Upgrades a project configuration to version 56 by renaming connector option names, covering both
 * each connector's identifier option name and the keys of its options map. The holder's connector
 * list is rewritten in place with replaceAll. Each entry is replaced by a freshly built
 * ConnectorConfiguration that carries the raw type, the renamed identifier option name and the
 * renamed options, and the result is computed when getMigrator is called.
 */
package com.melnevo.migration.impl.project_configuration.v56;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/** Migrates project configuration properties to version 56. */
public class ProjectConfigurationVersion56Migrator implements IJsonFileMigrator<Void> {

	/**
	 * Maps each old name to its new name; names that are not listed keep their spelling through
	 * getOrDefault. Some renames only fix capitalization, for example "Issue Connector identifier"
	 * becomes "Issue Connector Identifier".
	 */
	private static final Map<String, String> OPTION_NAME_RENAMES = Map.of("Repository identifier",
			"Connector Identifier", "Repository name", "Repository Path", "Prepend repository identifier",
			"Prepend Connector Identifier", "Issue Connector identifier", "Issue Connector Identifier",
			"Requirements Connector identifier", "Requirements Connector Identifier", "SCA Connector identifier",
			"SCA Connector Identifier");

	/** {@inheritDoc} */
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_56;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull IJsonMigrator getMigrator(String existingConfig, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(existingConfig));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String existingConfig) throws JsonSerializationException {
		ProjectConfigurationHolder jsonHolder = JsonUtils.deserializeFromJson(existingConfig,
				ProjectConfigurationHolder.class);

		// replaceAll requires the connector list returned by the holder to be modifiable.
		jsonHolder.getConnectors().replaceAll(ProjectConfigurationVersion56Migrator::renameConnectorOptions);

		return JsonUtils.serializeToJSON(jsonHolder);
	}

	private static ConnectorConfiguration renameConnectorOptions(ConnectorConfiguration connectorConfiguration) {
		String identifierOptionName = connectorConfiguration.getIdentifierOptionName();
		// For example, "Repository identifier" becomes "Connector Identifier", while an unlisted
		// name passes through unchanged.
		String newIdentifierOptionName = OPTION_NAME_RENAMES.getOrDefault(identifierOptionName, identifierOptionName);
		ConnectorConfiguration migratedConfig = new ConnectorConfiguration(connectorConfiguration.getRawType(),
				newIdentifierOptionName);

		// A connector whose options map is null stops the migration with NullPointerException,
		// which getMigrator does not convert to MigrationException.
		for (Map.Entry<String, String> option : Objects.requireNonNull(connectorConfiguration.getOptions())
				.entrySet()) {
			// Values are copied unchanged and only keys are renamed, so "Repository name" = x
			// becomes "Repository Path" = x.
			String optionName = OPTION_NAME_RENAMES.getOrDefault(option.getKey(), option.getKey());
			migratedConfig.setOptionValue(optionName, option.getValue());
		}

		return migratedConfig;
	}
}
