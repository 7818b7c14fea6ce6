/*
 * Copies the boolean value of the test gap integration option into the testing integration option,
 * for connectors of a fixed set of merge request connector types in a project configuration JSON.
 * getMigrator runs the conversion at once. migrate deserializes the configuration, passes every
 * connector through migrateConnectorConfiguration and serializes the result, and JSON errors are
 * rewrapped as MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v45;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/**
 * In this version, the value of the "Enable Test Gap integration for merge requests" option is carried over to the
 * "Enable Testing integration for merge requests" option for all merge request connectors.
 */
public class ProjectConfigurationVersion45Migrator implements IJsonFileMigrator<Void> {

	private static final String ENABLE_TESTING_INTEGRATION_OPTION_NAME = "Enable Testing integration for merge requests";
	private static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	/**
	 * Matched exactly and case-sensitively against each connector's raw type; connectors of any
	 * other type are returned unchanged.
	 */
	private static final Set<String> CONNECTOR_TYPES_TO_MIGRATE = Set.of(
			"Gerrit",
			"Artificial Merge Request Connector",
			"SCM-Manager",
			"Gitea",
			"Azure DevOps Git",
			"GitLab",
			"GitHub",
			"Bitbucket Cloud",
			"Bitbucket Server (On-Premise)"
	);

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_45;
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
		ProjectConfigurationHolder configuration = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		// replaceAll needs a connectors list that allows element replacement; each element is
		// mutated in place and returned, so the list keeps the same objects.
		configuration.getConnectors().replaceAll(ProjectConfigurationVersion45Migrator::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(configuration);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (CONNECTOR_TYPES_TO_MIGRATE.contains(connectorConfiguration.getRawType())) {
			// Boolean.parseBoolean yields true only for the text true in any letter case. A
			// missing option (null), "yes" or "1" all become false, and the target option is then
			// overwritten with "false".
			var isTestGapIntegrationEnabled = Boolean.parseBoolean(
					connectorConfiguration.getOptionValue(ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME));

			connectorConfiguration.setOptionValue(ENABLE_TESTING_INTEGRATION_OPTION_NAME,
					Boolean.toString(isTestGapIntegrationEnabled));
		}

		return connectorConfiguration;
	}
}
