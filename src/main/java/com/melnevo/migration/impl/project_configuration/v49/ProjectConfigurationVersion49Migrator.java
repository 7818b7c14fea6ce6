/*
 * Turns connectors of the old server type into connectors of the new data center type. It builds a
 * new ConnectorConfiguration with the new type and copies every option from the old one.
 * Connectors of any other type are returned unchanged. This runs inside the same steps as the
 * other migrators: the JSON is read, each connector is replaced in the list, the result is written
 * back, and errors from reading or writing the JSON are wrapped in MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v49;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/**
 * Converts a Bitbucket Server (On-Premise) {@link ConnectorConfiguration} to a Bitbucket Data Center (On-Premise) {@link ConnectorConfiguration}.
 */
public class ProjectConfigurationVersion49Migrator implements IJsonFileMigrator<Void> {

	private static final String OLD_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";
	private static final String NEW_CONNECTOR_TYPE = "Bitbucket Data Center (On-Premise)";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_49;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.getConnectors()
				.replaceAll(ProjectConfigurationVersion49Migrator::renameBitbucketConnectorType);
		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration renameBitbucketConnectorType(
			ConnectorConfiguration connectorConfiguration) {
		// A connector of any other type is returned as the same instance, so replaceAll leaves it
		// in place.
		if (!OLD_CONNECTOR_TYPE.equals(connectorConfiguration.getRawType())) {
			return connectorConfiguration;
		}

		// The type is given only through the constructor, so a new instance is built here; only
		// the options are copied from the old connector.
		ConnectorConfiguration migratedConfig = new ConnectorConfiguration(NEW_CONNECTOR_TYPE, "Repository identifier");
		// A connector of the old type with null options makes requireNonNull throw
		// NullPointerException. That exception is not a JsonSerializationException, so getMigrator
		// does not wrap it.
		for (var option : Objects.requireNonNull(connectorConfiguration.getOptions()).entrySet()) {
			// Each key and value is copied unchanged, so option names and values stay the same
			// under the new type.
			migratedConfig.setOptionValue(option.getKey(), option.getValue());
		}

		return migratedConfig;
	}
}
