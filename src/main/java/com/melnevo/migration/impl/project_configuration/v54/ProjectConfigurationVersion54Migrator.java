/*
 * Upgrades a project configuration to version 54 by making sure it has a top-level "properties"
 * entry. The JSON is mapped to a ProjectConfigurationHolder, and the entry is added through the
 * holder's additional properties if it is absent. The reserialized string is then wrapped in a
 * JsonMigratorWithKnownResult when getMigrator is called.
 */
package com.melnevo.migration.impl.project_configuration.v54;

import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.LinkedHashMap;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/** Migrates project configuration properties to version 54. */
public class ProjectConfigurationVersion54Migrator implements IJsonFileMigrator<Void> {

	private static final String PROPERTIES_FIELD = "properties";

	/** {@inheritDoc} */
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_54;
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

	private static String migrate(String existingConfig) throws JsonSerializationException {
		ProjectConfigurationHolder jsonHolder = JsonUtils.deserializeFromJson(existingConfig,
				ProjectConfigurationHolder.class);

		// Only the key's presence is checked, so an existing value of any shape, even null, is
		// kept as it is.
		if (!jsonHolder.getAdditionalProperties().containsKey(PROPERTIES_FIELD)) {
			// An empty LinkedHashMap is written as {}, so {"connectors":[]} gains "properties":{}.
			jsonHolder.setAdditionalProperty(PROPERTIES_FIELD, new LinkedHashMap<>());
		}

		return JsonUtils.serializeToJSON(jsonHolder);
	}
}
